/*
 * Four transport kinds; the constants carry no data or behaviour.
 */
package com.valmenex.terminal.transport.core.types;

/**
 * How a terminal transport reaches its shell.
 */
public enum TransportType {
    SSH,
    MOSH,
    TELNET,
    LOCAL
}
