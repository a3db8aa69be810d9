/*
 * Holds the event that the shortcut dialog sets to true after saving a group, for observers that
 * share this view model.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class CreateShortcutsViewModel extends ViewModel {
    private MutableLiveData<Boolean> savedEvent = new MutableLiveData<>();

    public MutableLiveData<Boolean> getSavedEvent() {
        return savedEvent;
    }
}
