package com.server.auditor.ssh.client.database.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnippetAdaptersTest {

    private final AppComponent component = AppComponent.getInstance();

    private List<SnippetHostDBModel> linksOf(SnippetItem snippet) {
        // The selection SnippetEditFragment builds.
        return component.getSnippetHostDBAdapter().getItemList(String.format("%s=%s and %s!=%s",
                "snippet_id", snippet.getId(), "status", 2));
    }

    @Test
    public void snippetIsSavedWithItsHostsAndEditedThroughTheBundle() {
        SnippetDBModel snippet = new SnippetDBModel("uptime", "uptime", true);
        long id = component.getSnippetApiAdapter().postItem(snippet);
        SnippetHostDBModel first = new SnippetHostDBModel(0L, 7L);
        SnippetHostDBModel second = new SnippetHostDBModel(0L, 8L);
        for (SnippetHostDBModel link : new SnippetHostDBModel[]{first, second}) {
            link.setSnippetId(id);
            component.getSnippetHostApiAdapter().postItem(link);
        }
        component.getSnippetHostApiAdapter().deleteItem(first);
        assertEquals(1, linksOf(new SnippetItem(snippet)).size());
        assertEquals(8L, linksOf(new SnippetItem(snippet)).get(0).getHostId());

        // The list hands the stored row to the editor in a Bundle; the edit keeps its ids.
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_snippet_key", component.getSnippetDBAdapter().getItemByLocalId(id));
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(SnippetDBModel.class.getClassLoader());
        SnippetDBModel fromBundle = read.getParcelable("bundle_snippet_key");
        SnippetDBModel edited = new SnippetDBModel("uptime -p", "uptime -p", false);
        edited.setIdInDatabase(fromBundle.getIdInDatabase());
        component.getSnippetApiAdapter().putItem(edited);

        List<SnippetItem> items = component.getSnippetDBAdapter().getAllSnippetItems();
        assertEquals(1, items.size());
        assertEquals("uptime -p", items.get(0).getScript());
        assertEquals(id, items.get(0).getId());
    }

    @Test
    public void deletedSnippetLeavesTheListButStaysForSync() {
        SnippetDBModel snippet = new SnippetDBModel("df", "df -h", false);
        long id = component.getSnippetApiAdapter().postItem(snippet);
        component.getSnippetApiAdapter().deleteItem(component.getSnippetDBAdapter().getItemByLocalId(id));

        assertTrue(component.getSnippetDBAdapter().getAllSnippetItems().isEmpty());
        assertEquals(1, component.getSnippetDBAdapter().getItemCount("status = 2"));
    }
}
