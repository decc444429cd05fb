/*
 * Exposes a constant placeholder string through read-only LiveData, assigned once in the
 * constructor and never changed here.
 */
package com.ixnefen.mobicare.activities.patient.ui.tips;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class TipsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public TipsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is tips fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
