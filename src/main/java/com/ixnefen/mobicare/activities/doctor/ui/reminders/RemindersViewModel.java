/*
 * Holds one fixed placeholder string in LiveData for a fragment to observe; the constructor sets
 * it once and nothing here changes it afterwards.
 */
package com.ixnefen.mobicare.activities.doctor.ui.reminders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RemindersViewModel extends ViewModel {


    private MutableLiveData<String> mText;

    public RemindersViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is patienthomepage fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
