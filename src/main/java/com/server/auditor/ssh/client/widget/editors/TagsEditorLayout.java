/*
 * Host-editor row that edits a host's tags as chips in a token text view and keeps them in
 * HostEditModel.tags. Clicking the row or the chooser button first resolves the typed chips to
 * stored tags through getTagsList and writes them back with setTags. It then opens
 * TagChooserFragment, whose selected tags replace the chips and whose deleted tags are dropped
 * from the model. setHostEditModel and setFragmentManager must be called before the chooser or
 * setTags is used. getTagsForConnection is a static helper that loads a connection's tags from the
 * database in sorted order.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.hostedit.chooser.TagChooserFragment;
import com.server.auditor.ssh.client.fragments.hostedit.HostEditModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.widget.TagChipsCompletionView;
import com.server.auditor.ssh.client.widget.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsEditorLayout extends LinearLayout {
    private TagChipsCompletionView tagsView;
    private ImageButton chooserButton;
    private ArrayAdapter<TagDBModel> suggestionAdapter;
    private LinearLayout rootLayout;
    private TagDBAdapter tagDbAdapter;
    private FragmentManager fragmentManager;
    private HostEditModel hostEditModel;
    private Context context;

    public TagsEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TagsEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public static List<TagDBModel> getTagsForConnection(Connection connection) {
        // Builds the filter from the connection id; for example, id 7 gives host_id=7 AND
        // status!=2.
        String where = String.format("%s=%s AND %s!=%s",
                "host_id", connection.getId(),
                "status", 2);

        List<TagHostDBModel> tagsHost = AppComponent.getInstance().getTagHostDBAdapter().getItemList(where);

        List<TagDBModel> tags = new ArrayList<>();

        for (TagHostDBModel tagHost : tagsHost) {
            // Each link row is resolved to its tag by local id, and the resulting list is then
            // sorted by TagDBModel's natural ordering.
            TagDBModel tag = AppComponent.getInstance().getTagDBAdapter().getItemByLocalId(tagHost.getTagId());
            tags.add(tag);
        }

        Collections.sort(tags);
        return tags;
    }

    private void initViews() {
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tags_editor_item_layout, this);
        chooserButton = (ImageButton) rootLayout.findViewById(R.id.tag_chooser_image_button);
        tagsView = (TagChipsCompletionView) rootLayout.findViewById(R.id.tags_chips_multi_auto_complete);

        tagDbAdapter = AppComponent.getInstance().getTagDBAdapter();
        // The suggestion adapter is created over an empty list, and nothing here adds to it.
        ArrayList<TagDBModel> allTags = new ArrayList<>();
        suggestionAdapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_dropdown_item_1line,allTags);
        tagsView.setAdapter(suggestionAdapter);

        TagsClickListener listener = new TagsClickListener();
        rootLayout.setOnClickListener(listener);
        chooserButton.setOnClickListener(listener);
        // Typed text is drawn in the hint's default color, so it matches the placeholder styling.
        tagsView.setTokenOption(false);
        tagsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        tagsView.setTextColor(tagsView.getHintTextColors().getDefaultColor());

    }

    private void openTagChooser() {
        TagChooserFragment tagChooserFragment = new TagChooserFragment();
        // Resolving first creates any typed tags and stores them in the model, so the chooser
        // receives persisted tags.
        List<TagDBModel> itemsList = getTagsList();
        setTags(itemsList);
        TagChooserFragment.TagSelectionListener listener = new TagChooserFragment.TagSelectionListener() {
            @Override
            public void onTagsSelected(List<TagDBModel> tagsData) {
                // Only tags the chooser marks as selected survive; they replace both the model's
                // tags and the chips.
                List<TagDBModel> checkedTags = new ArrayList<>();
                for (TagDBModel tagModel : tagsData) {
                    if (tagModel.isSelected()) {
                        checkedTags.add(tagModel);
                    }
                }
                setTags(checkedTags);
            }

            @Override
            public void onTagsDeleted(List<TagDBModel> tagsData) {
                // Deleted tags are removed from the model only; chips still showing them are not
                // touched here.
                hostEditModel.tags.removeAll(tagsData);
            }
        };
        tagChooserFragment.setup(listener, itemsList);
        tagChooserFragment.open(fragmentManager);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void applyTags(List<TagDBModel> tagsList) {
        // Existing chips are copied before removal, so the loop does not walk the view's object
        // list while objects are being removed from it.
        ArrayList<Object> removedTags = new ArrayList<>();
        removedTags.addAll(tagsView.getObjects());
        for (Object tag : removedTags) {
            tagsView.removeObject(tag);
        }
        // A null list just leaves the view empty.
        if(tagsList != null){
            for (TagDBModel tag : tagsList) {
                try {
                    tagsView.addObject(tag);
                } catch (Exception e) {
                }
            }
        }

    }

    public List<TagDBModel> getTagsList() {
        // Pending typed text is completed first, so it is included in the objects read below.
        tagsView.performCompletion();
        List<Object> tags = tagsView.getObjects();
        List<TagDBModel> tagsDBModelList = new ArrayList<>();
        if (tags != null) {
            for (Object tag : tags) {
                TagDBModel tagDBModel = (TagDBModel) tag;
                // Chips titled default_empty_tag are left out of the result.
                if (!tagDBModel.getTitle().equals("default_empty_tag")) {
                    // Typed tags are not stored yet: reuse a stored tag with the same title or create one
                    if (tagDBModel.getIdInDatabase() <= 0) {
                        tagDBModel.setSelected(true);
                        TagDBModel item = AppComponent.getInstance().getTagDBAdapter().getDBItemByLabel(tagDBModel.getTitle());
                        if (item == null) {
                            // postItem returns a local id, which is then used to reload the stored
                            // tag.
                            long id = AppComponent.getInstance().getTagApiAdapter().postItem(tagDBModel);
                            item = AppComponent.getInstance().getTagDBAdapter().getItemByLocalId(id);
                        }
                        tagDBModel = item;
                    }
                    tagsDBModelList.add(tagDBModel);
                }
            }
        }
        return tagsDBModelList;
    }

    public void setHostEditModel(HostEditModel model) {
        this.hostEditModel = model;
    }

    public void setTags(List<TagDBModel> tags) {
        // Requires hostEditModel. The same list becomes the model's tags and is rendered as chips.
        hostEditModel.tags = tags;
        applyTags(tags);
    }

    private class TagsClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            openTagChooser();
        }
    }
}
