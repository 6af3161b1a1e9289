/*
 * Shared base of the folder-list fragments. It tracks whether the FAB's action menu is open
 * through a reveal listener. It closes that menu on request and offers a full-screen search dialog
 * that passes the typed text to FileSearchActivity. Subclasses assign fabRevealLayout and
 * floatingActionButton from their own layouts and implement the four abstract hooks.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.FileSearchActivity;
import com.truizlop.fabreveallayout.FABRevealLayout;

import java.io.File;

/**
 * Base of the file list fragments: the FAB that reveals the file-action menu, the toolbar search
 * dialog, and the callbacks FileBroadCastManager calls while it lists a folder.
 */
public abstract class BaseFileMangerFragment extends BaseFragment {

    /**
     * Assigned by subclasses; while fabRevealLayout is null, prepareBackTransition does nothing.
     */
    protected FABRevealLayout fabRevealLayout;
    protected FloatingActionButton floatingActionButton;
    /**
     * True while the FAB's secondary view (the action menu) is shown.
     */
    protected boolean isSecondaryShowing = false;

    /**
     * Keeps isSecondaryShowing in step with the layout, whichever way the menu opens or closes.
     */
    public void configureFABReveal(FABRevealLayout fabRevealLayout) {
        // Registers on the layout passed in, which need not be the field; subclasses set
        // fabRevealLayout themselves.
        fabRevealLayout.setOnRevealChangeListener(new FABRevealLayout.OnRevealChangeListener() {
            @Override
            public void onMainViewAppeared(FABRevealLayout fabRevealLayout, View mainView) {
                isSecondaryShowing = false;
            }

            @Override
            public void onSecondaryViewAppeared(FABRevealLayout fabRevealLayout, View secondaryView) {
                isSecondaryShowing = true;
            }
        });
    }

    /**
     * Closes the action menu and brings the FAB back.
     */
    public void prepareBackTransition() {
        if (fabRevealLayout != null) {
            fabRevealLayout.revealMainView();
        }
    }

    /**
     * Full-screen search dialog over the given activity. Enter opens FileSearchActivity with the
     * typed text under "search"; the back and mic icons close it.
     */
    public void loadToolBarSearch(final Activity activity) {
        // Inflated with no parent because the dialog's setContentView supplies one.
        View view = activity.getLayoutInflater().inflate(R.layout.search_view, null);
        ImageView imgToolBack = (ImageView) view.findViewById(R.id.img_tool_back);
        final EditText edtToolSearch = (EditText) view.findViewById(R.id.edt_tool_search);
        ImageView imgToolMic = (ImageView) view.findViewById(R.id.img_tool_mic);

        edtToolSearch.setHint(activity.getResources().getString(R.string.search));

        final Dialog toolbarSearchDialog = new Dialog(activity, R.style.MaterialSearch);
        toolbarSearchDialog.setContentView(view);
        // Not cancelable, so the Back key and outside taps leave it open; only Enter, the back
        // icon or the mic icon close it.
        toolbarSearchDialog.setCancelable(false);
        // Window size and gravity are set after setContentView, making the dialog fill the screen
        // anchored at the bottom.
        toolbarSearchDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        toolbarSearchDialog.getWindow().setGravity(Gravity.BOTTOM);
        toolbarSearchDialog.show();
        // Asks for the keyboard to be shown whenever the dialog's window has focus.
        toolbarSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        edtToolSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Only Enter is consumed; other keys return false so the EditText handles typing.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden first, while the field's window token still belongs
                    // to a shown dialog.
                    imm.hideSoftInputFromWindow(edtToolSearch.getWindowToken(), 0);
                    toolbarSearchDialog.dismiss();
                    // The text goes as typed, so an empty query is also sent.
                    activity.startActivity(new Intent(activity, FileSearchActivity.class).putExtra("search", edtToolSearch.getText().toString()));
                    return true;
                }
                return false;
            }
        });

        imgToolBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSearchDialog.dismiss();
            }
        });

        imgToolMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as the back icon, except the field is cleared first.
                edtToolSearch.setText("");
                toolbarSearchDialog.dismiss();
            }
        });
    }

    /**
     * The folder shown has changed; a screen with a path display updates it.
     */
    public abstract void updatePathStack();

    /**
     * Shows or hides the subclass's busy indicator; FileManagerFragment toggles its spinner.
     */
    public abstract void showProgress(boolean show);

    /**
     * The listing of this folder is ready to be shown.
     */
    public abstract void refresh(File file);

    /**
     * A load started by FileBroadCastManager has finished.
     */
    public abstract void onLoadComplete();
}
