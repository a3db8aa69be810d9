package com.server.auditor.ssh.client.database.adapters;

import static org.junit.Assert.assertEquals;

import com.server.auditor.ssh.client.app.AppComponent;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostsDBAdapterTest {

    private final AppComponent component = AppComponent.getInstance();
    private final HostsDBAdapter hosts = component.getHostsDBAdapter();
    private final ApiAdapter<HostDBModel> hostApi = new ApiAdapter<>(hosts);

    private long saveHost(String title, Long groupId, SshProperties ssh) {
        return hostApi.postItem(new HostDBModel(title, title + ".example.com", groupId, null, ssh, null));
    }

    @Test
    public void savedHostComesBackWithGroupIdentityKeyAndTags() {
        long groupId = new ApiAdapter<>(component.getGroupDBAdapter()).postItem(new GroupDBModel("Prod"));
        long keyId = component.getSshKeyApiAdapter().postItem(new SshKeyDBModel("key", "", "PRIVATE", "PUBLIC"));
        IdentityDBModel identity = new IdentityDBModel("root", "secret", "Root", false);
        identity.setSshKeyId(keyId);
        SshProperties ssh = new SshProperties();
        component.getIdentityApiAdapter().postItem(identity);
        ssh.setIdentity(identity.convertToIdentity());
        ssh.setPort(2222);
        long hostId = saveHost("web", groupId, ssh);
        long tagId = component.getTagApiAdapter().postItem(new TagDBModel("linux"));
        new ApiAdapter<>(component.getTagHostDBAdapter()).postItem(new TagHostDBModel(tagId, hostId));

        Host host = hosts.getApplicationModel(hostId);
        assertEquals("web", host.getAlias());
        assertEquals("Prod", host.getGroup().getTitle());
        assertEquals(ConnectionType.ssh, host.getType());
        assertEquals("root", host.getSshProperties().getUser());
        assertEquals("PRIVATE", host.getSshProperties().getIdentity().getSshKey().getPrivateKey());
        assertEquals("ssh://root@web.example.com:2222", host.getUri().toString());
        // The tag lookup of the host editor (TagsEditorLayout.getTagsForConnection).
        List<TagHostDBModel> links = component.getTagHostDBAdapter().getItemList(
                String.format("%s=%s AND %s!=%s", "host_id", host.getId(), "status", 2));
        assertEquals("linux", component.getTagDBAdapter().getItemByLocalId(links.get(0).getTagId()).getTitle());
    }

    @Test
    public void deletedHostsLeaveTheListsButStayForSync() {
        GroupDBAdapter groups = component.getGroupDBAdapter();
        ApiAdapter<GroupDBModel> groupApi = new ApiAdapter<>(groups);
        long parent = groupApi.postItem(new GroupDBModel("All"));
        long child = groupApi.postItem(new GroupDBModel("Sub", parent));
        saveHost("a", parent, null);
        long b = saveHost("b", child, null);
        saveHost("c", child, null);

        hostApi.deleteItem(hosts.getItemByLocalId(b));

        assertEquals(2, hosts.getItemsForBaseAdapter().size());
        assertEquals(2, hosts.getItemListWhichNotDeleted().size());
        assertEquals(1, hosts.getItemsListByGroupId(child).size());
        assertEquals(2, groups.getItemByLocalId(parent).getCountAllNestedHosts());
        assertEquals(1, hosts.getItemCount("status = 2"));
    }
}
