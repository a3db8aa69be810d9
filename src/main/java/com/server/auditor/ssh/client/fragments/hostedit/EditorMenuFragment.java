/*
 * Base for editor screens that put a save action in the options menu. Subclasses supply
 * isSaveEnabled, save and onViewReady. The menu item with id save dims its icon according to
 * isSaveEnabled and calls save when tapped. A SearchStateEvent(false) is posted when the view is
 * created, and SearchStateEvent(true) after it is destroyed.
 */
package com.server.auditor.ssh.client.fragments.hostedit;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.SearchStateEvent;
import com.server.auditor.ssh.client.fragments.layout.LayoutInflatingFragment;
import com.server.auditor.ssh.client.utils.EventBus;

public abstract class EditorMenuFragment extends LayoutInflatingFragment {
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view hierarchy exists, so subclasses can use their views in onViewReady.
        onViewReady();
    }

    public abstract void onViewReady();

    protected abstract void save();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment, and the save
        // item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.editor_menu, menu);

        MenuItem saveItem = menu.findItem((R.id.save));
        // isSaveEnabled is read only while the menu is being created, so a later change shows only
        // after the menu is rebuilt.
        updateSaveIcon(saveItem);
    }

    /**
     * When saving is enabled the icon is set to the 100 alpha value, otherwise to the 50 alpha
     * value.
     */
    private void updateSaveIcon(MenuItem saveItem) {
        if (isSaveEnabled()) {
            saveItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_100));
        } else {
            saveItem.getIcon().setAlpha(getResources().getInteger(R.integer.save_item_alpha_50));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The save item is handled here and reports true; every other item goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.save:
                save();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    public abstract boolean isSaveEnabled();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getInstance().post(new SearchStateEvent(false));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted after super.onDestroyView, pairing with the false event sent from onCreateView.
        EventBus.getInstance().post(new SearchStateEvent(true));
    }
}
