/*
 * Holds a fixed placeholder string in a LiveData that is set once in the constructor, so observers
 * receive it through getText.
 */
package com.ixnefen.mobicare.activities.doctor.ui.doctorhome;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DoctorHomeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DoctorHomeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
