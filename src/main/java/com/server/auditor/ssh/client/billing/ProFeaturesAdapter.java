/*
 * Feeds an animated expandable list of premium features. Each FeatureItem is one group row with
 * icon, title and subtitle, and each group expands to exactly one child showing its description.
 * Child rows whose item has a screenshot get a FeatureClickListener that calls back into
 * onFeatureClick, which opens ScreenshotDialogFragment with that image id. The features list is
 * held by reference and indexed by group position throughout.
 */
package com.server.auditor.ssh.client.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.ItemViewHolder;

import java.util.List;

public class ProFeaturesAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;
    private Typeface typeface;
    private List<FeatureItem> features;

    ProFeaturesAdapter(Context context, List<FeatureItem> features) {
        this.features = features;
        this.context = context;
        // Loaded once per adapter and applied to every group title.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
    }

    /**
     * The holder is stored as the view tag; getGroupView reuses a convertView only when that tag
     * is present.
     */
    private View createFeatureView(Context context) {
        View view = View.inflate(context, R.layout.pro_feature_item, null);
        ItemViewHolder viewHolder = new ItemViewHolder();
        viewHolder.title = (TextView) view.findViewById(R.id.title);
        viewHolder.subtitle = (TextView) view.findViewById(R.id.subtitle);
        viewHolder.icon = (ImageView) view.findViewById(R.id.imageView_ico);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View view = null;
        // Views inflated on the next line get no tag, so the reuse branch applies only to convert
        // views that already carry one.
        if (convertView == null || convertView.getTag() == null) {
            view = View.inflate(context, R.layout.pro_feature_item_child, null);
        } else {
            view = convertView;
        }
        ImageView fullScreen = (ImageView) view.findViewById(R.id.imageViewFullScreen);
        TextView textView = (TextView) view.findViewById(R.id.child);
        FeatureItem featureItem = features.get(groupPosition);
        textView.setText(featureItem.getDescription());

        // An image id of -1 marks an item without a screenshot: its row gets no click listener and
        // the full-screen icon is hidden.
        if (featureItem.getImageId() != -1) {
            view.setOnClickListener(new FeatureClickListener(this, groupPosition));
        } else {
            fullScreen.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Requires the adapter's context to be a FragmentActivity, since the cast fails for any other
     * context; the image id travels in the "extra_image_id" argument.
     */
    final void onFeatureClick(int position, View view) {
        ScreenshotDialogFragment dialog = new ScreenshotDialogFragment();
        Bundle bundle = new Bundle();
        FeatureItem selectedItem = features.get(position);
        bundle.putInt("extra_image_id", selectedItem.getImageId());
        dialog.setArguments(bundle);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "full_screen");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return features.get(groupPosition).getDescription();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions and hasStableIds returns false, so they carry no identity across
        // data changes.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return features.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return features.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null || convertView.getTag() == null) {
            view = createFeatureView(context);
        } else {
            view = convertView;
        }
        FeatureItem feature = features.get(groupPosition);
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
        // Groups at positions 3, 6, 7 and 10 get equal padding on all sides from
        // padding_go_premium_icon; every other row is reset to zero so a recycled view does not
        // keep that padding.
        if (groupPosition == 3 || groupPosition == 6 || groupPosition == 7 || groupPosition == 10) {
            int padding = (int) context.getResources().getDimension(R.dimen.padding_go_premium_icon);
            viewHolder.icon.setPadding(padding, padding, padding, padding);
        } else {
            viewHolder.icon.setPadding(0, 0, 0, 0);
        }
        viewHolder.icon.setImageResource(feature.getIconResId());
        viewHolder.title.setText(feature.getTitleResId());
        viewHolder.title.setTypeface(this.typeface);
        viewHolder.subtitle.setText(feature.getSubtitle());
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

}
