/*
 * Padding marker compared only by class: every instance equals every other, and all hash to 0,
 * which keeps hashing consistent with equals.
 */
package com.lorbeto.file.manager.explorer.model;

/**
 * An empty row that pads the end of a list; one Blank equals another.
 */
public class Blank {

    @Override
    public boolean equals(Object o) {
        return o instanceof Blank;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
