package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostUriParserTest {

    private static Host parse(String link) {
        return HostUriParser.parse(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    @Test
    public void sshLinkGivesHostWithUserPasswordAndPort() {
        Host host = parse("ssh://root:s3cret@db.example.org:2222");
        assertEquals("db.example.org", host.getHost());
        assertEquals(ConnectionType.ssh, host.getType());
        assertEquals(2222, host.getSafeSshProperties().getPortOrDefaultValue());
        assertEquals("root", host.getSafeSshProperties().getUser());
        assertEquals("s3cret", host.getSafeSshProperties().getIdentity().getPassword());
    }

    @Test
    public void telnetLinkKeepsTheDefaultPortWhenNoneIsGiven() {
        Host host = parse("telnet://router.example.org");
        assertEquals(ConnectionType.telnet, host.getType());
        assertNull(host.getSafeTelnetProperties().getPort());
        assertNull(host.getSafeTelnetProperties().getUser());
    }

    @Test
    public void otherSchemesAndBadAddressesGiveNoHost() {
        assertNull(parse("https://example.org"));
        assertNull(parse("ssh://bad_host!"));
        assertNull(HostUriParser.parse(new Intent(Intent.ACTION_VIEW)));
    }
}
