package com.server.auditor.ssh.client.knock;

/**
 * Maps each emitted knock to the stream returned by Knocker.performKnock.
 */
final class KnockAdapter implements c.b.d.e_2 {

    private final Knocker knocker;

    KnockAdapter(Knocker knocker) {
        this.knocker = knocker;
    }

    @Override
    public Object a(Object o) throws Exception {
        final PortForward knock = (PortForward)o;
        return knocker.performKnock(knock);
    }
}
