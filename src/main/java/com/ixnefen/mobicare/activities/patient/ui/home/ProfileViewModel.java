/*
 * Holds a fixed placeholder string in LiveData, set once in the constructor and exposed read-only
 * through getText.
 */
package com.ixnefen.mobicare.activities.patient.ui.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ProfileViewModel extends ViewModel {
 
    
    private MutableLiveData<String> mText;

    public ProfileViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is patienthomepage fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
