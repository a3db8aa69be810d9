/*
 * Feeds OutputParser text shaped like the output of the remote detection commands. It checks which
 * OsType and ShellType each text gives, including the fallbacks.
 */
package com.valmenex.terminal.util;

import static org.junit.Assert.assertEquals;

import com.valmenex.terminal.transport.core.types.OsType;
import com.valmenex.terminal.transport.ssh.core.types.ShellType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutputParserTest {

    @Test
    public void osComesFromUnameOrTheReleaseName() {
        // What the detection script prints: uname alone off Linux, else "Linux" and the release
        // files squeezed onto one line between quotes.
        assertEquals(OsType.MacOS, OutputParser.detectSessionType("Darwin\n"));
        assertEquals(OsType.Ubuntu, OutputParser.detectSessionType("Linux\n\"DISTRIB_ID=Ubuntu DISTRIB_RELEASE=22.04 "
                + "PRETTY_NAME=\"Ubuntu 22.04.3 LTS\" NAME=\"Ubuntu\" VERSION_ID=\"22.04\"\"\n"));
        assertEquals(OsType.Debian, OutputParser.detectSessionType("Linux\n\"PRETTY_NAME=\"Debian GNU/Linux 12 (bookworm)\" "
                + "NAME=\"Debian GNU/Linux\" VERSION_ID=\"12\"\"\n"));
        // "Linux" with no release line gives plain Linux, not Unknown.
        assertEquals(OsType.Linux, OutputParser.detectSessionType("Linux"));
        // A release line naming no known distribution gives Unknown, not the plain Linux of the
        // case above.
        assertEquals(OsType.Unknown, OutputParser.detectSessionType("Linux\n\"NAME=\"Plan 9\"\"\n"));
        assertEquals(OsType.Unknown, OutputParser.detectSessionType(""));
    }

    @Test
    public void shellComesFromThePathInShell() {
        // Each case expects the shell's file name to decide, whatever folder it is in and with or
        // without a trailing newline. A shell ShellType lacks, such as fish, gives unknown.
        assertEquals(ShellType.bash, OutputParser.detectShell("/bin/bash\n"));
        assertEquals(ShellType.zsh, OutputParser.detectShell("/usr/local/bin/zsh\n"));
        assertEquals(ShellType.sh, OutputParser.detectShell("/bin/sh"));
        assertEquals(ShellType.unknown, OutputParser.detectShell("/usr/bin/fish"));
    }
}
