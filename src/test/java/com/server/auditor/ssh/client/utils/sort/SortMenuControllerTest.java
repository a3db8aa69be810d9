/*
 * Drives SortMenuController the way a list screen does: its menu item is inflated into a menu, its
 * sort dialog is shown on an activity, and a dialog row is clicked. The chosen order lands in the
 * default shared preferences under the key given to the constructor, and the callback passed there
 * counts reloads.
 */
package com.server.auditor.ssh.client.utils.sort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.View;

import com.server.auditor.ssh.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SortMenuControllerTest {

    /**
     * A list screen's sort item: picking another order stores it under the screen's key, where
     * the screen reads it back, and tells the screen to reload; picking the current one does not.
     */
    @Test
    public void pickedOrderIsStoredForTheScreenAndReloadsIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AtomicInteger reloads = new AtomicInteger();
        // The reload callback only bumps a counter, so the test can tell whether a pick triggered
        // a reload.
        SortMenuController controller = new SortMenuController(activity, "snippets_sort_type", reloads::incrementAndGet);

        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        controller.inflateMenu(menu, activity.getMenuInflater());
        assertNotNull(menu.findItem(R.id.sort_type));

        controller.showSortDialog(activity);
        // ByDate has to differ from the order already in effect for this first pick to count as a
        // change and reload.
        pick(SnippetSortType.ByDate.ordinal());
        assertEquals(1, reloads.get());
        // Reading with the default's name as the fallback keeps valueOf from ever receiving null.
        assertEquals(SnippetSortType.ByDate, SnippetSortType.valueOf(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("snippets_sort_type", SortMenuController.DEFAULT_SORT_TYPE.name())));

        controller.showSortDialog(activity);
        pick(SnippetSortType.ByDate.ordinal());
        assertEquals(1, reloads.get());
    }

    /**
     * Clicks a row of the newest dialog; callers pass an enum ordinal, so this relies on the rows
     * listing SnippetSortType in declaration order.
     */
    private static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        // Runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
