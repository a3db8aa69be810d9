package com.server.auditor.ssh.client.database.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdentityAndSshKeyTest {

    private final AppComponent component = AppComponent.getInstance();
    private final SshKeyDBAdapter keys = component.getSshKeyDBAdapter();
    private final SshKeyApiAdapter keyApi = component.getSshKeyApiAdapter();
    private final IdentityDBAdapter identities = component.getIdentityDBAdapter();
    private final IdentityApiAdapter identityApi = component.getIdentityApiAdapter();

    @Test
    public void keysAreSavedEditedListedAndDeleted() {
        long id = keyApi.postItem(new SshKeyDBModel("laptop", "pass", "PRIVATE", "PUBLIC"));
        assertTrue(keys.isSshKeyExists("laptop"));

        // The key editor's edit: a new model with the stored row's ids, then putItem.
        SshKeyDBModel edited = new SshKeyDBModel("laptop2", "pass", "PRIVATE", "PUBLIC");
        edited.setIdInDatabase(id);
        assertEquals(1, keyApi.putItem(edited));
        assertEquals("laptop2", keys.getStorageKeysItemListView().get(0).getLabel());

        keyApi.deleteItem(keys.getItemByLocalId(id));
        assertFalse(keys.isSshKeyExists("laptop2"));
        assertTrue(keys.getStorageKeysItemListView().isEmpty());
        assertEquals(1, keys.getItemCount("status = 2"));
    }

    @Test
    public void keychainListsVisibleIdentitiesWithTheirKeys() {
        long keyId = keyApi.postItem(new SshKeyDBModel("key", "", "PRIVATE", "PUBLIC"));
        IdentityDBModel visible = new IdentityDBModel("admin", "pw", "Admin", true);
        visible.setSshKeyId(keyId);
        identityApi.postItem(visible);
        identityApi.postItem(new IdentityDBModel("inline", "pw", null, false));
        IdentityDBModel gone = new IdentityDBModel("old", "pw", "Old", true);
        identityApi.postItem(gone);
        identityApi.deleteItem(gone);

        List<Identity> list = identities.getItemsForBaseAdapter();
        assertEquals(1, list.size());
        assertEquals("Admin", list.get(0).getTitle());
        assertEquals("key", list.get(0).getSshKey().getLabel());
    }

    @Test
    public void duplicateCheckIgnoresTheEditedRowAndDeletedRows() {
        IdentityDBModel stored = new IdentityDBModel("admin", "pw", "Admin", true);
        identityApi.postItem(stored);
        IdentityDBModel copy = new IdentityDBModel("admin", "other", "Admin", true);
        assertTrue(identities.checkOnRepeatInNotDeletedItems(copy));
        assertFalse(identities.checkOnRepeatInNotDeletedItems(new IdentityDBModel(null, null, "Admin", true)));

        copy.setIdInDatabase(stored.getIdInDatabase());
        assertFalse(identities.checkOnRepeatInNotDeletedItems(copy));

        identityApi.deleteItem(stored);
        assertFalse(identities.checkOnRepeatInNotDeletedItems(new IdentityDBModel("admin", "pw", "Admin", true)));
    }
}
