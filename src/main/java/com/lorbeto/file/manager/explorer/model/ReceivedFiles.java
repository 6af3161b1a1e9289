/*
 * Mutable counter holder; count starts at 0 and callers update it directly.
 */
package com.lorbeto.file.manager.explorer.model;

/**
 * How many files this phone has received.
 */
public class ReceivedFiles {
    public int count;
}
