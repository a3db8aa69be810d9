/*
 * Holds constant byte replies for host status requests; the private constructor prevents
 * instances.
 */
package com.valmenex.terminal.emulator;

/**
 * Fixed replies to the host's status requests.
 */
final class StatusResponses {

    /** Device status report: terminal OK. */
    static final byte[] OK = {27, '[', '0', 'n'};

    private StatusResponses() {
    }
}
