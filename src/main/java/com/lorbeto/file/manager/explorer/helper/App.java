/*
 * Holds a package name and a file path, which starts empty.
 */
package com.lorbeto.file.manager.explorer.helper;

public class App {
    public String packgeName;
    public String path = "";
}
