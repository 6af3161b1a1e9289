/*
 * Callback through which the picker lists report each send item's change of selection, one item at
 * a time.
 */
package com.lorbeto.file.manager.explorer;

import com.lorbeto.file.manager.explorer.model.SendItem;

/**
 * Hears every item that a picker list selects (true) or deselects (false).
 */
public interface SendItemSelectionListerner {
    void onItemSelected(SendItem item, boolean select);
}
