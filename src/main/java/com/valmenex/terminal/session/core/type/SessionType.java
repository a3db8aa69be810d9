/*
 * Four-way tag; BackgroundTransport passes Background to its base constructor.
 */
package com.valmenex.terminal.session.core.type;

/**
 * Kind of work a session and its transport do.
 */
public enum SessionType {
    Terminal,
    Exec,
    FileSystem,
    Background
}
