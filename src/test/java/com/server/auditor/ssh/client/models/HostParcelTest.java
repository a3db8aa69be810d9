/*
 * Round-trips hosts through a Bundle that is written to a Parcel and read back. The checks cover
 * nested SSH settings, identity, key, group, OS type and the concrete subclass. A ChainingHost
 * holding a plain Host and a PFRuleViewItem covers chains, and a UsedHost covers history entries
 * with their creation time.
 */
package com.server.auditor.ssh.client.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.valmenex.terminal.transport.core.types.OsType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Hosts travel to the chaining editor and the SFTP picker in Bundles. */
@RunWith(RobolectricTestRunner.class)
public class HostParcelTest {

    /**
     * Rewinding to position 0 before reading is needed, since readBundle would otherwise start
     * past the written data. The test's class loader lets the app's Parcelable classes be found.
     * The parcel is recycled and only the new bundle is returned.
     */
    private static Bundle throughParcel(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(HostParcelTest.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    /**
     * Builds a host whose values all differ from defaults: user deploy, port 2200, distinct
     * private and public key text, group Prod and Debian. Each value therefore proves it crossed
     * the parcel.
     */
    private static Host host(long id, String alias) {
        SshProperties ssh = new SshProperties();
        Identity identity = new Identity("deploy", "pw", new SshKeyDBModel("ci", "", "PRIVATE", "PUBLIC"), false);
        ssh.setIdentity(identity);
        ssh.setPort(2200);
        return new Host(id, alias, alias + ".example.com", new GroupDBModel("Prod"), OsType.Debian, null, ssh, null);
    }

    @Test
    public void chainOfHostsKeepsEachHostsSettingsAndClass() {
        // A local rule forwarding 8080 to db:5432, attached to a second host. The chain mixes a
        // plain Host and a PFRuleViewItem in one list.
        RuleDBModel rule = new RuleDBModel(1, "Local Rule", "127.0.0.1", 8080, "db", 5432);
        ChainingHost chain = new ChainingHost(null, Arrays.asList(host(1, "jump"),
                new PFRuleViewItem(rule, host(2, "bastion"), true)));
        Bundle bundle = new Bundle();
        bundle.putParcelable("chaining_hosts", chain);

        ChainingHost read = throughParcel(bundle).getParcelable("chaining_hosts");
        // The header joins the host aliases in list order with ", ".
        assertEquals("jump, bastion", read.getHeader());
        Host first = read.getHostList().get(0);
        assertEquals("deploy", first.getSshProperties().getUser());
        assertEquals("PRIVATE", first.getSshProperties().getIdentity().getSshKey().getPrivateKey());
        assertEquals("Prod", first.getGroup().getTitle());
        assertEquals(OsType.Debian, first.getOsModelType());
        // The URI takes the user from the identity and the port from the SSH properties, so it
        // only comes out right if both survived the parcel.
        assertEquals("ssh://deploy@jump.example.com:2200", first.getUri().toString());
        assertTrue(read.getHostList().get(1) instanceof PFRuleViewItem);
        // The second item must still be a PFRuleViewItem, whose description renders the local rule
        // as "L localPort:host:destPort".
        assertEquals("L 8080:db:5432", ((PFRuleViewItem) read.getHostList().get(1)).getDescription());
    }

    @Test
    public void historyEntryComesBackAsUsedHostWithItsTime() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("used_host", new UsedHost(3, "web", "web.example.com", OsType.Unknown,
                new SshProperties(), null, "2026-12-14 10:00:00"));

        // The history entry is stored under the Host type but must come back as a UsedHost.
        Host read = throughParcel(bundle).getParcelable("used_host");
        assertTrue(read instanceof UsedHost);
        assertEquals("2026-12-14 10:00:00", ((UsedHost) read).getCreatedAt());
        // The SshProperties carry no identity or port, so the URI has no user part and the port
        // falls back to 22.
        assertEquals("ssh://web.example.com:22", read.getUri().toString());
    }
}
