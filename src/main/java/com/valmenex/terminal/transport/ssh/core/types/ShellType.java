/*
 * Lists the recognised remote login shells, with unknown as the last constant for anything else.
 */
package com.valmenex.terminal.transport.ssh.core.types;

/**
 * Login shell of the remote user. OutputParser relies on bash, zsh, ksh and sh being the first
 * four, in this order.
 */
public enum ShellType {
    bash,
    zsh,
    ksh,
    sh,
    unknown
}
