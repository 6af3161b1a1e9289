/*
 * Holds one path that cannot be reassigned and is readable only within this package.
 */
package com.lorbeto.file.manager.explorer.helper;

public class AudioCover {
    final String path;

    public AudioCover(String path) {
        this.path = path;
    }
}
