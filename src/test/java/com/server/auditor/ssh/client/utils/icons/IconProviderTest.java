/*
 * Checks the text IconProvider builds for a host row: the host's configured connection types in
 * the order they were set, then the SSH identity's user name, joined with commas. Search words are
 * marked bold in the connection info, and a host with no configuration gets an empty description.
 */
package com.server.auditor.ssh.client.utils.icons;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconProviderTest {

    @Test
    public void hostRowShowsProtocolsAndUserWithSearchWordsInBold() {
        IconProvider provider = new IconProvider(RuntimeEnvironment.getApplication());
        Host host = new Host("db.example.org");
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(new Identity("root", null, null, false));
        host.setConfig(ConnectionType.ssh, ssh);
        assertEquals("ssh, root", provider.getDescription(host).toString());

        host.setConfig(ConnectionType.telnet, new TelnetProperties());
        // The search word is upper case yet matches "root", so the match ignores case.
        SpannableStringBuilder info = provider.getConnectionInfo(host, new String[]{"ROOT"});
        assertEquals("ssh, telnet, root", info.toString());
        StyleSpan[] spans = info.getSpans(0, info.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        // Offset 13 is where "root" begins: "ssh, " is 5 characters and "telnet, " adds 8 more.
        assertEquals(13, info.getSpanStart(spans[0]));

        assertEquals("", provider.getDescription(new Host("bare.example.org")).toString());
    }
}
