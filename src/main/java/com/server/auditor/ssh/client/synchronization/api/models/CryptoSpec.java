package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * The answer of api/v3/crypto/regenerate/. No first-commit code reads or sets its fields.
 */
public class CryptoSpec {
}
