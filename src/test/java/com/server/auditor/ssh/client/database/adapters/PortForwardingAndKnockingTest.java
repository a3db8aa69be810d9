package com.server.auditor.ssh.client.database.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.PortKnockingApiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortForwardingAndKnockingTest {

    private final AppComponent component = AppComponent.getInstance();
    private final PFApiAdapter rulesApi = component.getPFApiAdapter();

    private long saveHost() {
        return new ApiAdapter<>(component.getHostsDBAdapter()).postItem(
                new HostDBModel("gw", "gw.example.com", null, null, new SshProperties(), null));
    }

    private RuleDBModel localRule(long hostId, int localPort) {
        return new RuleDBModel(hostId, "Local Rule", "127.0.0.1", localPort, "db.internal", 5432);
    }

    @Test
    public void rulesAreSavedListedWithTheirHostAndDeleted() {
        long hostId = saveHost();
        long first = rulesApi.postItem(localRule(hostId, 15432));
        long second = rulesApi.postItem(localRule(hostId, 15433));

        List<PFRuleViewItem> items = component.getPFRulesDBAdapter()
                .getItemsForBaseAdapter(Arrays.asList((int) second));
        // The running rule first, as the list's headers expect.
        assertEquals(2, items.size());
        assertTrue(items.get(0).isActive());
        assertEquals("L 15432:db.internal:5432", items.get(1).getDescription());
        assertEquals("gw.example.com", items.get(1).getHost());
        assertFalse(items.get(1).isActive());

        rulesApi.deleteItem(component.getPFRulesDBAdapter().getItemByLocalId(first));
        assertEquals(1, component.getPFRulesDBAdapter()
                .getItemsForBaseAdapter(Collections.<Integer>emptyList()).size());
    }

    @Test
    public void duplicateRuleIsRefusedUntilTheFirstIsDeleted() {
        long hostId = saveHost();
        RuleDBModel rule = localRule(hostId, 8080);
        rulesApi.postItem(rule);
        try {
            rulesApi.postItem(localRule(hostId, 8080));
            fail("a second identical rule was stored");
        } catch (SQLiteConstraintException expected) {
            // PortForwardingFragment reports this as "rule already exists".
        }
        rulesApi.deleteItem(rule);
        assertTrue(rulesApi.postItem(localRule(hostId, 8080)) > 0);
    }

    @Test
    public void portKnockingEntriesAreSavedEditedAndDeleted() {
        PortKnockingApiAdapter api = component.getPortKnockingApiAdapter();
        PortKnockingDBAdapter adapter = component.getPortKnockingDBAdapter();
        PortKnockingDBModel model = new PortKnockingDBModel("knock", "7000,8000", null);
        long id = api.postItem(model);
        model.setHostId(saveHost());
        assertEquals(1, api.putItem(model));

        PortKnockingItem item = new PortKnockingItem(adapter.getItemListWhichNotDeleted().get(0));
        assertEquals(id, item.getId());
        assertEquals("7000,8000", item.getScript());
        assertEquals(model.getHostId(), item.getHostId());

        api.deleteItem(adapter.getItemByLocalId(id));
        assertTrue(adapter.getItemListWhichNotDeleted().isEmpty());
        assertEquals(1, adapter.getItemCount(null));
    }
}
