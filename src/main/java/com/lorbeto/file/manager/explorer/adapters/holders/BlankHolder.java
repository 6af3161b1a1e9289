/*
 * A view holder that keeps only its row view, with no fields or binding logic of its own.
 */
package com.lorbeto.file.manager.explorer.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BlankHolder extends RecyclerView.ViewHolder {

    public BlankHolder(View view) {
        super(view);
    }
}
