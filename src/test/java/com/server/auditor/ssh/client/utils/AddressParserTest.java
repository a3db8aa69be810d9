package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.net.URI;

public class AddressParserTest {

    @Test
    public void buildsSshUriAsThePortForwardingFormChecksIt() {
        URI uri = AddressParser.buildUri("root", "db.example.org", 22);
        assertEquals("ssh://root@db.example.org:22", uri.toString());
        assertEquals("db.example.org", uri.getHost());

        URI v6 = AddressParser.buildUri("root", "::1", 2222);
        assertEquals("[::1]", v6.getHost());
        assertEquals(2222, v6.getPort());

        assertNull(AddressParser.buildUri("root", "bad host", 22));
        assertNull(AddressParser.buildUri("root", "", 22));
    }

    @Test
    public void addressShownForARuleOrConnection() {
        assertEquals("root@db.example.org:2222", NetworkUtils.getAddress(AddressParser.buildUri("root", "db.example.org", 2222)));
        assertEquals("db.example.org:22", NetworkUtils.buildAddress("db.example.org", "", 22));
        assertEquals("db.example.org", NetworkUtils.buildAddress("db.example.org", null, null));
    }
}
