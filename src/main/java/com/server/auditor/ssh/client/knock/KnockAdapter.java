/*
 * Wraps a Knocker as an RxJava Function so that concatMap can map each PortForward element to the
 * Publisher returned by performKnock.
 */
package com.server.auditor.ssh.client.knock;

import io.reactivex.functions.Function;

final class KnockAdapter implements Function {

    private final Knocker knocker;

    KnockAdapter(Knocker knocker) {
        this.knocker = knocker;
    }

    @Override
    public Object apply(Object o) throws Exception {
        final PortForward knock = (PortForward)o;
        return knocker.performKnock(knock);
    }
}
