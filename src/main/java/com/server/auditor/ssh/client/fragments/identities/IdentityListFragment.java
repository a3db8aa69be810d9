/*
 * Overrides the keychain list's hooks so no keys load, no headers or add buttons are built, and
 * the FAB menu hides and shows the activity's one floating button instead. After the base menu
 * setup, that button is taken over to open the create screen. Check clicks, action-mode creation
 * and action items are all declined, and plain clicks go to the base handler.
 */
package com.server.auditor.ssh.client.fragments.identities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hostlist.AnimationCallback;

/**
 * An identity picker built on the keychain list (IdentityListFragment2), with no key section, no
 * headers and no add, generate, import or paste menu. The only action is one floating button that
 * opens the create screen.
 */
public class IdentityListFragment extends IdentityListFragment2 {

    /**
     * Belongs to the activity layout; it is set in createActionExpandListener and used by
     * hideFabMenu and showFabMenu.
     */
    private FloatingActionButton fab;

    @Override
    protected void loadKeys() {
    }

    @Override
    protected ItemAdapter.Item createKeysHeader() {
        // Returning null builds the list with no keys header.
        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_identity;
    }

    @Override
    protected ItemAdapter.Item createIdentitiesHeader() {
        return null;
    }

    @Override
    protected void addNewIdentityButton() {
    }

    @Override
    protected void addGenerateKeyButton() {
    }

    @Override
    protected void addImportKeyButton() {
    }

    @Override
    protected void addPasteKeyButton() {
    }

    @Override
    protected void closeFabMenu() {
    }

    @Override
    protected void setupFloatingMenu() {
        // The base setup runs first; then the activity's button is looked up and given the create
        // action.
        super.setupFloatingMenu();
        createActionExpandListener();
    }

    @Override
    protected void hideFabMenu() {
        // Hides the button with animation.
        fab.hide(true);
    }

    @Override
    protected void showFabMenu() {
        // Shows the button with animation.
        fab.show(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Dimension values are cast to int, which drops any fraction of a pixel.
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.recycler_padding_right_left);
        int paddingBottom = (int) getResources().getDimension(R.dimen.recycler_padding_bottom);
        int paddingTop = (int) getResources().getDimension(R.dimen.recycler_padding_top);
        recyclerView.setPadding(paddingHorizontal, paddingTop, paddingHorizontal, paddingBottom);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.empty_title);
        // The empty-state title may be missing from the view, hence the null check.
        if (title != null) {
            title.setText(R.string.identity_select_empty_title);
        }
    }

    @Override
    protected int getEmptyHintRes() {
        return R.string.empty_hint_ssh_identities;
    }

    protected void createActionExpandListener() {
        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        fab.setOnClickListener(new IdentityFabClickListener(this));
        // Shown at first without animation.
        fab.show(false);
    }

    final void initRecyclerView(View view) {
        FragmentManager fm = getFragmentManager();
        IdentityCreateFragment createFragment = new IdentityCreateFragment();
        // Replaces the main content frame and adds to the back stack, so Back returns to this
        // list.
        fm.beginTransaction()
                .replace(R.id.content_frame, createFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onCheckClick(int itemPos, AnimationCallback animationListener) {
        // Declining check clicks keeps rows from being multi-selected.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onClick(int itemPos, AnimationCallback animationListener) {
        super.onClick(itemPos, animationListener);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false stops any action mode from starting.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }


}
