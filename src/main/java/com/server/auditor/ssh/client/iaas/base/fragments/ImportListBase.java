/*
 * The abstract first screen of an import. It inflates the shared layout, ties the group and tags
 * fields to selection, then lets setupViews add the provider's views. Subclasses turn provider
 * entries into ImportItem rows with toImportItems and run the import in startImport, reading
 * selection and the two labels. Both fields rewrite their part of selection on every edit.
 */
package com.server.auditor.ssh.client.iaas.base.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditModel;
import com.server.auditor.ssh.client.iaas.base.ImportItem;
import com.server.auditor.ssh.client.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The first screen of a cloud import: the provider's keys (setupViews fills the container), the
 * group the servers go into (selection.group, the provider's by default) and their tags, typed
 * comma-separated. The labels tell Analytics whether the group and tags were changed.
 */
public abstract class ImportListBase<T> extends Fragment {

    /**
     * Shared with subclasses, which may set group before onCreateView so the field shows it.
     */
    protected final HostEditModel selection = new HostEditModel();
    /**
     * The labels keep these starting values until the user edits a field.
     */
    protected String groupChosenLabel = "default";
    protected String tagsChosenLabel = "none";
    /**
     * Set in onCreateView, so calling setProgressVisible before then throws NullPointerException.
     */
    private View progress;

    {
        // The instance initializer makes tags non-null even before any edit.
        selection.tags = new ArrayList<>();
    }

    protected abstract void setupViews(LayoutInflater inflater, View view);

    protected abstract List<ImportItem> toImportItems(List<T> entries);

    protected abstract void startImport();

    public abstract int getTitle();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.import_list_base, container, false);
        progress = view.findViewById(R.id.import_progress);
        EditText groupField = (EditText) view.findViewById(R.id.import_group);
        // setText runs before the watcher is attached, so prefilling the field does not flip
        // groupChosenLabel to "custom".
        groupField.setText(selection.group == null ? null : selection.group.getTitle());
        groupField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                String title = s.toString().trim();
                // A blank field clears the group to null with the label "none". Any text makes a
                // new group with that title and the label "custom", even text equal to the old
                // title.
                selection.group = TextUtils.isEmpty(title) ? null : new GroupDBModel(title);
                groupChosenLabel = TextUtils.isEmpty(title) ? "none" : "custom";
            }
        });
        EditText tagsField = (EditText) view.findViewById(R.id.import_tags);
        tagsField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                List<TagDBModel> tags = new ArrayList<>();
                // For example, " web, ,db " splits into " web", " " and "db ". The blank piece is
                // skipped and the others are trimmed, giving tags web and db. Duplicates are kept.
                for (String title : s.toString().split(",")) {
                    if (!TextUtils.isEmpty(title.trim())) {
                        tags.add(new TagDBModel(title.trim()));
                    }
                }
                // The list is replaced, not edited, on every change to the field.
                selection.tags = tags;
                tagsChosenLabel = tags.isEmpty() ? "none" : "custom";
            }
        });
        // setupViews runs last, after both fields are wired and progress is found, so subclasses
        // may use setProgressVisible inside it.
        setupViews(inflater, view);
        return view;
    }

    protected void setProgressVisible(boolean visible) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
