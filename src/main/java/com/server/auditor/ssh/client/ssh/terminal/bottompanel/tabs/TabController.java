/*
 * Controls the terminal tab bar and its quick-connect area: visibility, theme colors, and a custom
 * indicator per tab whose menu button appears only on the selected tab. That button opens a popup
 * menu whose items open a new connection from a copy of the tab's connection, pick a color scheme,
 * rename the tab or close its session. Dialog and menu callbacks are small listener classes in
 * this package that route back into methods here. setSessions must run before the menu, the
 * dialogs or refreshTabIndicators, and applyColorTheme before refreshTabIndicators, since they
 * read fields that start out null.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.colors.ColorScheme;
import com.valmenex.terminal.colors.ColorSchemes;
import com.valmenex.terminal.view.TerminalView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.PermissionHelper;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.HostType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.ConnectionLauncher;
import com.server.auditor.ssh.client.ssh.terminal.ColorSchemeAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalPagerAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalSession;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

public class TabController
{
    /**
     * Marker event with no data, posted on the EventBus each time a tab's menu button is clicked.
     */
    public static class TabMenuClickEvent {}

    private final ViewGroup container;

    private final Context context;
    private final View tabsBackground;
    private final TabLayout tabLayout;
    private final View quickConnectLayout;
    private final View quickConnectShadow;
    private TextView quickConnectView;
    /**
     * The open tab menu, or null once dismissMenu has released it; showTabMenu checks it to toggle
     * the menu.
     */
    private ListPopupWindow tabMenuPopup;
    private TerminalPagerAdapter sessions;
    private boolean enabled;
    /**
     * Theme name stored by applyColorTheme; it is null until that runs and is compared against
     * "Material Light" when indicators are drawn.
     */
    private String colorTheme;

    public TabController(Context context, ViewGroup container)
    {
        super();

        this.context = context;
        this.container = container;
        tabsBackground = this.container.findViewById(R.id.tabs_background_view);
        tabLayout = (TabLayout) this.container.findViewById(R.id.terminal_tab_layout);
        quickConnectLayout = this.container.findViewById(R.id.terminal_quick_connect_layout);
        quickConnectShadow = this.container.findViewById(R.id.terminal_quick_connect_shadow);
        quickConnectView = (TextView) this.container.findViewById(R.id.terminal_quick_connect);

        quickConnectLayout.setVisibility(ViewGroup.VISIBLE);
        quickConnectShadow.setVisibility(ViewGroup.VISIBLE);

        // The quick-connect views are made visible first, then the whole bar is hidden together if
        // the setting turns tabs off.
        if (!AppSettings.getInstance().isTabsVisible())
            setVisibility(ViewGroup.GONE);
    }

    private View.OnClickListener createIndicatorClickListener(int index, View indicator)
    {
        return new IndicatorClickListener(this, index, indicator);
    }

    static final void cancel(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    private void setIconSpan(TextView textView, @DrawableRes int drawableResId)
    {
        ImageSpan icon = new ImageSpan(context, drawableResId);
        // A one-character placeholder that the image span replaces, so the view shows only the
        // icon.
        String iconText = "g";
        Spannable spannable = new SpannableStringBuilder(iconText);
        spannable.setSpan(icon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    private void showColorSchemeDialog(com.valmenex.terminal.session.TerminalSession session, int itemPosition)
    {
        // itemPosition indexes the pager's fragments; the connection read here is the one whose
        // scheme changes.
        final Connection connection = sessions.getFragmentAt(itemPosition).getConnection();
        TerminalView terminalView = sessions.getFragmentAt(itemPosition).getTerminalView();
        String selectedSchemeName = connection.getColorScheme();

        AlertDialog.Builder colorSchemeBuilder = new AlertDialog.Builder(context)
                .setTitle(R.string.chooseColorScheme);

        View colorSchemeView = LayoutInflater.from(context).inflate(R.layout.color_scheme_choose_dialog, null);
        GridView gridSchemes = (GridView) colorSchemeView.findViewById(R.id.scheme_grid_view);
        // The current scheme's index in the shared name list is preselected; indexOf gives -1 when
        // the name is not listed.
        ColorSchemeAdapter adapter = new ColorSchemeAdapter(context, ColorSchemes.schemeNames.indexOf(selectedSchemeName));
        gridSchemes.setAdapter(adapter);
        colorSchemeBuilder.setView(colorSchemeView);

        // Picks take effect as soon as they are tapped, so this OK button only cancels the dialog
        // and keeps the current pick.
        colorSchemeBuilder.setNegativeButton(android.R.string.ok, CancelClickListener.cancelListener);
        // The reset button gets no builder listener; onSchemeDialogShown attaches one directly to
        // the button, which keeps the dialog open when reset is pressed.
        colorSchemeBuilder.setNeutralButton(R.string.reset, null);

        final AlertDialog schemeDialog = colorSchemeBuilder.create();

        // The show listener is needed because the dialog's buttons can be fetched only once the
        // dialog is shown.
        schemeDialog.setOnShowListener(new ColorSchemeShowListener(adapter, selectedSchemeName, connection, session, terminalView, gridSchemes));

        schemeDialog.show();
    }

    /**
     * Applies the tapped scheme at once: marks it in the adapter, stores its name on the
     * connection, restores the emulator state from it and asks the view to redraw. Example: if the
     * dialog opened on the scheme at index 2, tapping index 5 enables reset, and tapping index 2
     * again disables it.
     */
    static final void onSchemeItemClicked(ColorSchemeAdapter adapter, Connection connection, com.valmenex.terminal.session.TerminalSession session,
                                          TerminalView terminalView, Button button, String name,
                                          AdapterView<?> parent, View view, int position, long id) {
        adapter.setSelectedPosition(position);

        connection.setColorScheme(ColorSchemes.schemeNames.get(position));
        ColorScheme colorScheme = ColorSchemes.getScheme(connection.getColorScheme());
        session.getEmulator().restoreState(colorScheme);

        terminalView.postInvalidate();

        adapter.notifyDataSetChanged();

        button.setEnabled(!ColorSchemes.schemeNames.get(position).equals(name));
    }

    /**
     * Undoes live picks by applying the scheme named when the dialog opened, through the same
     * steps as a tap. It then disables reset, since the selection again equals the original.
     */
    static final void onSchemeReset(ColorSchemeAdapter adapter, String name, Connection connection,
                                    com.valmenex.terminal.session.TerminalSession session, TerminalView terminalView, Button button,
                                    View view) {
        adapter.setSelectedPosition(ColorSchemes.schemeNames.indexOf(name));

        connection.setColorScheme(name);
        ColorScheme colorScheme = ColorSchemes.getScheme(connection.getColorScheme());
        session.getEmulator().restoreState(colorScheme);

        terminalView.postInvalidate();

        adapter.notifyDataSetChanged();

        button.setEnabled(false);
    }

    /**
     * Runs once the scheme dialog is shown and its neutral button exists; reset starts disabled
     * because nothing yet differs from the opening scheme.
     */
    static final void onSchemeDialogShown(final ColorSchemeAdapter adapter, final String name, final Connection connection,
                                          final com.valmenex.terminal.session.TerminalSession session, final TerminalView terminalView, GridView gridSchemes,
                                          DialogInterface dialog) {
        // The dialog must be the support AlertDialog built in showColorSchemeDialog, or this cast
        // throws.
        Button resetButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
        resetButton.setOnClickListener(new SchemeResetClickListener(adapter, name, connection, session, terminalView, resetButton));
        resetButton.setEnabled(false);
        gridSchemes.setOnItemClickListener(new SchemeItemClickListener(adapter, connection, session, terminalView, resetButton, name));
    }

    static final void dismiss(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }

    private void showRenameDialog(int itemPosition)
    {
        final Connection connection = sessions.getFragmentAt(itemPosition).getConnection();

        AlertDialog.Builder changePageTitleBuilder = new AlertDialog.Builder(context);

        View titleView = LayoutInflater
                .from(context)
                .inflate(R.layout.change_page_title_dialog, null);

        EditText editTitle = (EditText) titleView.findViewById(R.id.text);
        // The field is prefilled with the current tab title, and selecting all on focus lets
        // typing replace it outright.
        editTitle.append(sessions.getPageTitle(itemPosition));
        editTitle.setSelectAllOnFocus(true);

        changePageTitleBuilder.setView(titleView);
        changePageTitleBuilder.setTitle(R.string.change_page_title_menu_item);

        changePageTitleBuilder.setNegativeButton(android.R.string.cancel, DismissClickListener.dismissListener);
        changePageTitleBuilder.setPositiveButton(android.R.string.ok, new RenameClickListener(this, editTitle, connection));

        Dialog dialog = changePageTitleBuilder.create();
        // Asks for the soft keyboard when the dialog's window appears, so the title can be typed
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public TabLayout getTabLayout()
    {
        return tabLayout;
    }

    public void setVisibility(int visibility)
    {
        tabsBackground.setVisibility(visibility);
        tabLayout.setVisibility(visibility);
        quickConnectShadow.setVisibility(visibility);
        quickConnectLayout.setVisibility(visibility);
    }

    /**
     * Toggles the menu for a tab: a click while the menu is showing dismisses it; otherwise a new
     * modal popup is built, anchored on contextButton. The click event is posted before the
     * session lookup, so it goes out even when the index has no fragment and nothing opens.
     */
    final void showTabMenu(int tabIndex, View contextButton, View v)
    {
        EventBus.getInstance().post(new TabMenuClickEvent());

        TerminalSession session = sessions.getFragmentAt(tabIndex);
        if (session == null)
            return;

        // The connection id later finds the emulator session through SessionManager and names the
        // session to close.
        final int connection_id = session.getConnectionId();

        if (tabMenuPopup != null && tabMenuPopup.isShowing())
        {
            tabMenuPopup.dismiss();
        }
        else
        {
            tabMenuPopup = new ListPopupWindow(context);
            tabMenuPopup.setModal(true);

            // The item listener carries the id, session and tab index, so onTabMenuAction knows
            // which tab the choice belongs to.
            TabMenuAdapter adapter = new TabMenuAdapter(context, colorTheme, new TabMenuItemListener(this, connection_id, session, tabIndex));

            tabMenuPopup.setAnchorView(contextButton);
            tabMenuPopup.setContentWidth((int) context.getResources().getDimension(R.dimen.tab_context_menu_width));
            tabMenuPopup.setAdapter(adapter);
            tabMenuPopup.setOnDismissListener(new MenuDismissListener(this));
            tabMenuPopup.show();
        }
    }

    /**
     * Releases the menu's adapter, listener and reference so the next showTabMenu builds a fresh
     * popup; the menu must still be set when this runs, or the first call throws.
     */
    final void dismissMenu()
    {
        tabMenuPopup.setAdapter(null);
        tabMenuPopup.setOnDismissListener(null);
        tabMenuPopup = null;
    }

    /**
     * Dismisses the open menu and then runs the chosen action: 0 opens a new connection from a
     * copy of the tab's connection, 1 shows the color scheme dialog, 2 shows the rename dialog and
     * 3 closes the session. Any other code only dismisses. With no open menu, nothing happens.
     */
    final void onTabMenuAction(int connection_id, TerminalSession session, int tabIndex, int action)
    {
        if (tabMenuPopup != null)
        {
            tabMenuPopup.dismiss();

            // Looked up before the switch but used only by the color scheme action.
            com.valmenex.terminal.session.TerminalSession termSession = SessionManager.getInstance().getSession(connection_id);

            switch (action)
            {
                case 0:
                    Connection connection;
                    // Local hosts need storage permission first; when it is missing, only the
                    // request is made and no connection is opened here.
                    if (session.getConnection().getHostType() == HostType.local) {
                        if (!PermissionHelper.hasStoragePermission(session.getActivity())) {
                            // 10 is the permission request code
                            PermissionHelper.requestStoragePermission(session, 10);
                        } else {
                            connection = session.getConnection().cloneConnection();
                            ConnectionLauncher.connectDefault(context, connection);
                        }
                    } else {
                        connection = session.getConnection().cloneConnection();
                        ConnectionLauncher.connectDefault(context, connection);
                    }
                    break;
                case 1:
                    showColorSchemeDialog(termSession, tabIndex);
                    break;
                case 2:
                    showRenameDialog(tabIndex);
                    break;
                case 3:
                    SessionManager.getInstance().closeSession(connection_id, true);
                    break;
            }
        }
    }

    /**
     * Stores the typed text as the alias, refreshes the session under the connection's id narrowed
     * to int, then redraws the indicators so the new title shows.
     */
    final void onRenameConfirmed(EditText editTitle, Connection connection, DialogInterface dialog, int which)
    {
        connection.setAlias(editTitle.getText().toString());
        SessionManager.getInstance().refreshSession((int) connection.getId());
        refreshTabIndicators();
    }

    public void setupWithPager(ViewPager pager)
    {
        // Any exception from attaching the pager is printed and swallowed;
        // setupWithScrollablePager has no such guard.
        try
        {
            tabLayout.setupWithViewPager(pager);
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public void setQuickConnectListener(View.OnClickListener v)
    {
        quickConnectView.setOnClickListener(v);
    }

    public void setSessions(TerminalPagerAdapter sessions)
    {
        this.sessions = sessions;
    }

    public void setupWithScrollablePager(ScrollableViewPager pager)
    {
        tabLayout.setupWithViewPager(pager);
    }

    public void applyColorTheme(String s)
    {
        // Dark-style colors are the defaults; only the exact name "Material Light" switches to
        // light ones, and a null name throws here.
        int progressColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark);
        int textColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_dark_style);
        int selectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_dark_style);
        int plusResourceId = R.drawable.ic_quick_connect_plus_white;

        if (s.equals("Material Light")) {
            progressColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light);
            textColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_light_style);
            selectedTextColor = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_light_style);
            plusResourceId = R.drawable.ic_quick_connect_plus;
        }

        // Stored before it is used, so later indicator refreshes and menus see the same theme.
        colorTheme = s;

        tabsBackground.setBackgroundColor(progressColor);
        tabLayout.setTabTextColors(textColor, selectedTextColor);
        tabLayout.setSelectedTabIndicatorColor(selectedTextColor);
        setIconSpan(quickConnectView, plusResourceId);

        if (colorTheme.equals("Material Light")) {
            quickConnectLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.primary_light_b95));
        } else {
            quickConnectLayout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark));
        }
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /**
     * Rebuilds every tab's indicator. For each tab it reuses or inflates a custom view, colors its
     * title by theme and sets the title from the pager adapter. Only the selected tab gets the
     * menu button, with a fresh click listener. Needs sessions and colorTheme set beforehand.
     */
    public void refreshTabIndicators()
    {
        if (tabLayout != null)
        {
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
            // Relies on the TabLayout's first child being the strip that holds one view per tab,
            // so strip child i pairs with tab i.
            ViewGroup mTabStrip = (ViewGroup) tabLayout.getChildAt(0);
            if (mTabStrip != null)
            {
                mTabStrip.setPadding(0, 0, 0, 0);

                for (int i = 0; i < mTabStrip.getChildCount(); i++)
                {
                    final View tabView = mTabStrip.getChildAt(i);
                    TabLayout.Tab tab = tabLayout.getTabAt(i);

                    // Positions without both a tab and its view are skipped.
                    if (tab == null || tabView == null)
                        continue;

                    View indicator;
                    if (tab.getCustomView() != null)
                    {
                        indicator = tab.getCustomView();
                    }
                    else
                    {
                        // Inflated against the strip without attaching, so its layout parameters
                        // fit the strip, and setCustomView then installs it in the tab.
                        indicator = inflater.inflate(R.layout.tab_indicator_custom, mTabStrip, false);
                    }

                    tab.setCustomView(indicator);

                    if (indicator != null)
                    {
                        String color = colorTheme;
                        ImageView menuButton = (ImageView) indicator.findViewById(R.id.image);
                        TextView title = ((TextView) indicator.findViewById(R.id.title));
                        int dots_icon = R.drawable.ic_more_vertical_white;
                        if (color.equals("Material Light")) {
                            title.setTextColor(
                                    ContextCompat.getColor(context,
                                            R.color.additional_keyboard_btn_text_color_light));
                            dots_icon = R.drawable.ic_more_vertical_navy;
                        } else {
                            title.setTextColor(
                                    ContextCompat.getColor(context,
                                            android.R.color.white));
                        }

                        title.setText(sessions.getPageTitle(i));
                        // Only the selected tab shows the menu button; the rest hide it, so a menu
                        // can open only for the current tab.
                        if (tab.isSelected())
                        {
                            menuButton.setVisibility(View.VISIBLE);
                            menuButton.setImageResource(dots_icon);

                            menuButton.setOnClickListener(createIndicatorClickListener(i, menuButton));
                        }
                        else
                        {
                            menuButton.setVisibility(View.GONE);
                        }

                    }
                }

            }

        }
    }

    public void selectTab(int index)
    {
        // The index must name an existing tab; getTabAt returns null otherwise and this line
        // throws.
        this.tabLayout.getTabAt(index).select();
    }

    public boolean getEnabled()
    {
        return this.enabled;
    }
}
