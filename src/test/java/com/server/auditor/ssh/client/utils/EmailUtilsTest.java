package com.server.auditor.ssh.client.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailUtilsTest {

    @Test
    public void emailRule() {
        assertTrue(EmailUtils.isValidEmail("jane.doe+ssh@mail.example.org"));
        for (String email : new String[]{"jane", "jane@", "@example.org", "jane@example", "jane doe@example.org",
                "jane@-example.org", "jane..doe@example.org", "jane@example..org", null}) {
            assertFalse(String.valueOf(email), EmailUtils.isValidEmail(email));
        }
    }
}
