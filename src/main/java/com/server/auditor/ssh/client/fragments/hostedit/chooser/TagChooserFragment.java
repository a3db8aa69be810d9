/*
 * setup must run before open, because onCreateDialog reads hostTags and the listener. The dialog
 * loads the tags that are not deleted, sorts them, ticks the host's ones, and keeps each tag's
 * selected flag in step with its tick.
 */
package com.server.auditor.ssh.client.fragments.hostedit.chooser;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.Collections;
import java.util.List;

/**
 * Lists every stored tag with the host's tags ticked; OK hands back all of them with their ticks
 * as the selected flag.
 */
public class TagChooserFragment extends DialogFragment {

    public interface TagSelectionListener {
        void onTagsSelected(List<TagDBModel> tagsData);

        void onTagsDeleted(List<TagDBModel> tagsData);
    }

    private TagSelectionListener listener;
    private List<TagDBModel> hostTags;

    public void setup(TagSelectionListener listener, List<TagDBModel> hostTags) {
        this.listener = listener;
        this.hostTags = hostTags;
    }

    public void open(FragmentManager fragmentManager) {
        show(fragmentManager, "tags");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The click and OK lambdas share this one list, and its tag objects carry the selected
        // flags that are handed back.
        final List<TagDBModel> tags = AppComponent.getInstance().getTagDBAdapter().getItemListWhichNotDeleted();
        Collections.sort(tags);
        String[] titles = new String[tags.size()];
        boolean[] checked = new boolean[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            titles[i] = tags.get(i).getTitle();
            for (TagDBModel hostTag : hostTags) {
                // Tags are matched by database id, and |= keeps a row ticked once any host tag
                // matches.
                checked[i] |= hostTag.getIdInDatabase() == tags.get(i).getIdInDatabase();
            }
            tags.get(i).setSelected(checked[i]);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.editor_tags)
                .setMultiChoiceItems(titles, checked, (dialog, which, isChecked) -> tags.get(which).setSelected(isChecked))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onTagsSelected(tags))
                .create();
    }
}
