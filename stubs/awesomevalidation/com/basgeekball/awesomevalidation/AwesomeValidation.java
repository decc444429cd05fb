// Stand-in for AwesomeValidation (BASIC style, confirmation rules only): a confirmation field must
// hold the same text as its original field, or it gets the rule's message as its error.
package com.basgeekball.awesomevalidation;

import android.app.Activity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AwesomeValidation {
    private final List<Activity> activities = new ArrayList<>();
    private final List<int[]> rules = new ArrayList<>();

    public AwesomeValidation(ValidationStyle style) {
    }

    public void addValidation(Activity activity, int confirmationId, int originalId, int errMsgResId) {
        activities.add(activity);
        rules.add(new int[] {confirmationId, originalId, errMsgResId});
    }

    /** Checks every rule; sets or clears each confirmation field's error; true when all hold. */
    public boolean validate() {
        boolean valid = true;
        for (int i = 0; i < rules.size(); i++) {
            Activity activity = activities.get(i);
            TextView confirmation = activity.findViewById(rules.get(i)[0]);
            TextView original = activity.findViewById(rules.get(i)[1]);
            if (confirmation.getText().toString().equals(original.getText().toString())) {
                confirmation.setError(null);
            } else {
                confirmation.setError(activity.getString(rules.get(i)[2]));
                valid = false;
            }
        }
        return valid;
    }

    /** Removes the errors that validate() set. */
    public void clear() {
        for (int i = 0; i < rules.size(); i++) {
            TextView confirmation = activities.get(i).findViewById(rules.get(i)[0]);
            if (confirmation != null) {
                confirmation.setError(null);
            }
        }
    }
}
