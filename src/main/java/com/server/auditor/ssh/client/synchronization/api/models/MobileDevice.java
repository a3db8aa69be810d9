package com.server.auditor.ssh.client.synchronization.api.models;

/**
 * The device record sent to and returned by api/v3/device/. No first-commit code reads or sets its fields.
 */
public class MobileDevice {
}
