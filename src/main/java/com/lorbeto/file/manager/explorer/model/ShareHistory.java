/*
 * Counter holder for sent files; each field starts at 0 and callers update it directly.
 */
package com.lorbeto.file.manager.explorer.model;

/**
 * How many files of each kind this phone has sent.
 */
public class ShareHistory {
    public int images;
    public int music;
    public int videos;
    public int apps;
}
