/*
 * Builds a details dialog from a list of files: the constructor sums their sizes, fills the
 * detail_dialog layout, hides the rows that don't apply and adds an OK button that only closes the
 * dialog. Sizes come from commons-io FileUtils.sizeOf, which walks folders, and a file that is
 * missing or can't be sized counts as 0.
 */
package com.lorbeto.file.manager.explorer.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.Util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Details of the chosen files: name, path, size and date of one file or folder; for several, how
 * many there are and their total size. A folder's size is the size of all it holds.
 */
public class DetailDialog extends AlertDialog {

    public DetailDialog(Context context, ArrayList<File> files) {
        super(context, R.style.filemanager_MyAlertDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.detail_dialog, null);
        // Sums over all files; for example, a 2048-byte file plus a folder holding 3072 bytes
        // gives a total of 5120 bytes before formatting.
        long total = 0;
        for (File file : files) {
            total += sizeOf(file);
        }
        setTitle(R.string.details);
        ((TextView) view.findViewById(R.id.detail_size)).setText(Util.MakeSizeHumanReadable(total, true));
        // Exactly one file shows its name, path and date rows; zero or several show the count row
        // instead, so an empty list shows a count of 0 and a total of 0.
        if (files.size() == 1) {
            File file = files.get(0);
            ((TextView) view.findViewById(R.id.detail_name)).setText(file.getName());
            ((TextView) view.findViewById(R.id.detail_path)).setText(file.getAbsolutePath());
            ((TextView) view.findViewById(R.id.detail_modified)).setText(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
            view.findViewById(R.id.row_count).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.detail_count)).setText(String.valueOf(files.size()));
            view.findViewById(R.id.row_name).setVisibility(View.GONE);
            view.findViewById(R.id.row_path).setVisibility(View.GONE);
            view.findViewById(R.id.row_modified).setVisibility(View.GONE);
        }
        setView(view);
        // The cast picks the OnClickListener overload of setButton for null, and with no listener
        // the button just dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), (DialogInterface.OnClickListener) null);
    }

    private static long sizeOf(File file) {
        try {
            // exists is checked first because commons-io sizeOf throws IllegalArgumentException
            // for a missing file; the catch covers a file that disappears between the check and
            // the call.
            return file.exists() ? FileUtils.sizeOf(file) : 0;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
