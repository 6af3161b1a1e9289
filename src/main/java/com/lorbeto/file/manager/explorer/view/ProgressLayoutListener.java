/*
 * Callback for receiving integer progress changes and a completion notice.
 */
package com.lorbeto.file.manager.explorer.view;

public interface ProgressLayoutListener {

    void onProgressChanged(int progress);

    void onProgressCompleted();
}
