/*
 * Reaches the SearchView through the item's action view on every call instead of caching it. setup
 * and setOnQueryTextListener do nothing without an action view. The expand listener goes on the
 * item itself, so it is set either way.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

/**
 * Wires a list screen's search menu item, whose action view is a support SearchView.
 */
public class SearchMenuHelper {

    private final Context context;
    private final MenuItemImpl searchItem;

    public SearchMenuHelper(Context context, MenuItemImpl searchItem) {
        this.context = context;
        this.searchItem = searchItem;
    }

    /**
     * Lets the search field take the whole toolbar width and gives it the search hint.
     */
    public void setup() {
        SearchView searchView = getSearchView();
        if (searchView != null) {
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setQueryHint(context.getString(android.R.string.search_go));
        }
    }

    public void setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
        searchItem.setOnActionExpandListener(listener);
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        SearchView searchView = getSearchView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(listener);
        }
    }

    private SearchView getSearchView() {
        // A missing action view gives null; any view that is not a support SearchView makes the
        // cast throw.
        return (SearchView) searchItem.getActionView();
    }
}
