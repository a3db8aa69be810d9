/*
 * Supplies the ordered jump host list as HostAppModel entries.
 */
package com.valmenex.terminal.transport.ssh;

import java.util.List;

/**
 * Jump hosts a session goes through, in order, before it reaches its target.
 */
public interface HostModelSource {

    List<HostAppModel> getHosts();
}
