/*
 * Plain holder for one counts-strip tile; callers set and read the three public fields directly,
 * with no checks.
 */
package com.lorbeto.file.manager.explorer.model;

import com.lorbeto.file.manager.explorer.AppConfig;

/**
 * A tile of the home's counts strip: a category, its title and how many files it holds.
 */
public class FileCountType {
    public AppConfig.FileType type;
    public String title;
    public int count;
}
