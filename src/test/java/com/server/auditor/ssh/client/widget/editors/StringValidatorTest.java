/*
 * Feeds host names and IPv4 and IPv6 literals to the shared StringValidator instance, using each
 * input as the assertion message so a failure names it.
 */
package com.server.auditor.ssh.client.widget.editors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringValidatorTest {

    @Test
    public void acceptsHostNamesAndIpAddresses() {
        for (String address : new String[]{"localhost", "db-1.example.org", "example.org.", "127.0.0.1",
                "::1", "[::1]", "fe80::a:b:c:d", "2001:db8:0:0:0:0:2:1", "::ffff:127.0.0.1"}) {
            assertTrue(address, StringValidator.instance.isValid(address));
        }
    }

    @Test
    public void rejectsMalformedAddresses() {
        // Rejected cases include an octet over 255, a port suffix, two "::" runs, nine IPv6 groups
        // and a five-digit group.
        for (String address : new String[]{"", "-host", "host-", "a..b", "host name", "256.1.1.1", "1.2.3",
                "host:22", "1::2::3", "2001:db8:0:0:0:0:2:1:5", "12345::", "user@host"}) {
            assertFalse(address, StringValidator.instance.isValid(address));
        }
    }
}
