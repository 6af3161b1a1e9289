/*
 * Turns an action chosen on a list of selected files into dialogs, and hands the actual file work
 * to a FileBroadCastManager. selectTargetAndPerformOperation dispatches on a menu item id to a
 * details dialog, a delete confirmation, or a directory chooser for cut and copy. Where the work
 * happens inside a dialog callback, it then calls FileHandleListener.resetAdapter so the caller
 * can refresh its list. promptUserForRenameInput renames one file and repopulates the current
 * directory. showShareDialog builds a share popup whose items start either a system share intent
 * or one of the app's own sending activities.
 */
package com.lorbeto.file.manager.explorer.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.ShareChatConnectActivity;
import com.lorbeto.file.manager.explorer.fragments.DirectoryChooserFragment;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.DetailDialog;
import com.lorbeto.file.manager.explorer.view.IconizedMenu;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class FileHandler {

    /**
     * Holds the share popup built by the latest showShareDialog call; each call replaces it with a
     * new menu.
     */
    IconizedMenu PopupMenu;
    /**
     * Set to true once showShareDialog has shown the share popup.
     */
    boolean showing_dialog = false;

    /**
     * The id checks are separate ifs, not a chain, so an id matching none of details, delete, cut
     * or copy does nothing. Every branch acts on the whole list.
     */
    public void selectTargetAndPerformOperation(final AppCompatActivity activity,
                                                final FileHandleListener fileHandleListener,
                                                final FileBroadCastManager fileBroadCastManager,
                                                final ArrayList<File> list, final int id) {

        if (id == R.id.details) {
            AppConfig.log("selectTargetAndPerformOperation called for detail for size " + list.size());
            DetailDialog dialog = new DetailDialog(activity, list);
            dialog.show();
        }

        // Nothing is deleted until the user presses OK. Cancel only closes the dialog.
        if (id == R.id.delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.filemanager_MyAlertDialogStyle);
            builder.setTitle(R.string.delete);
            builder.setMessage(R.string.alert_message_delete);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed first; then the delete is handed to
                    // fileBroadCastManager, and resetAdapter is called right after that call
                    // returns.
                    dialog.cancel();
                    fileBroadCastManager.delete(fileHandleListener, list);
                    fileHandleListener.resetAdapter();

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }

        // Cut and copy share one chooser. The final id captured by the callback decides later
        // whether the chosen directory gets a copy or a move.
        if (id == R.id.cut || id == R.id.copy) {

            final DirectoryChooserFragment mDialog = new DirectoryChooserFragment();

            final DirectoryChooserFragment.OnFragmentInteractionListener listener =
                    new DirectoryChooserFragment.OnFragmentInteractionListener() {

                        @Override
                        public void onCancelChooser() {
                            mDialog.dismiss();
                        }

                        @Override
                        public void onSelectDirectory(@NonNull String path) {
                            AppConfig.log("File was " + path);
                            File target = new File(path);

                            // If the chosen path does not exist, no copy or move is started. The
                            // chooser is still dismissed and the adapter still reset.
                            if (target.exists()) {

                                if (id == R.id.copy) {
                                    fileBroadCastManager.copy(list, target);
                                } else {
                                    fileBroadCastManager.move(list, target);
                                }
                            }
                            mDialog.dismiss();
                            //refresh
                            fileHandleListener.resetAdapter();
                        }

                    };

            mDialog.setDirectoryChooserListener(listener);
            mDialog.show(
                    activity.getSupportFragmentManager(), null);

            // The toast appears as soon as the chooser opens. The method returns before any
            // directory is picked, because the operation runs later in onSelectDirectory.
            Toast.makeText(activity, activity.getString(R.string.prompt_select_destination), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text field is prefilled with the full current name, extension included. Whatever the
     * user leaves there is passed unchanged to renameFileTo.
     */
    public void promptUserForRenameInput(final Activity activity, final FileBroadCastManager fileBroadCastManager, final File file) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        final EditText edittext = new EditText(activity);
        edittext.setText(file.getName());
        alert.setMessage(activity.getString(R.string.prompt_rename_newName)).setView(edittext).setPositiveButton(activity.getString(R.string.rename), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean renamed = fileBroadCastManager.getFileManager().renameFileTo(file, edittext.getText().toString());

                if (renamed) {
                    Toast.makeText(activity, activity.getString(R.string.success_rename), Toast.LENGTH_SHORT).show();

                    File curr_dir = fileBroadCastManager.getFileManager().getCurrentDirectory();

                    // The list is repopulated only when the file manager reports a current
                    // directory. A null directory still shows the success toast without
                    // refreshing.
                    if (curr_dir != null) {
                        fileBroadCastManager.populateList(curr_dir);
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_rename), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(activity.getString(R.string.string_cancel), null).create().show();
    }


    /**
     * Shows a popup menu with the ways the selected files can be shared.
     *
     * @param activity
     * @param v
     * @param fileArrayList
     */
    public void showShareDialog(final AppCompatActivity activity,final View v, final ArrayList<File> fileArrayList) {

        // With an empty selection, only a snackbar is shown and no popup is built.
        if (fileArrayList.size() == 0) {
            Snackbar.make(v,R.string.prompt_select_one,Snackbar.LENGTH_SHORT).show();
        } else {

            AppConfig.log("fileArrayList was " + fileArrayList);

            PopupMenu = new IconizedMenu(activity, v);
            PopupMenu.getMenu();
            MenuInflater inflater = PopupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_share, PopupMenu.getMenu());

            PopupMenu.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                // Three items are handled. Any other item id falls through, and every path returns
                // false from the click listener.
                if (item.getItemId() == R.id.action_share) {
                            try {
                                Intent intent = new Intent();

                                // A single file is sent with ACTION_SEND and the MIME type looked
                                // up from its extension; for "notes.txt", the extension passed is
                                // "txt".
                                if (fileArrayList.size() == 1) {
                                    intent.setAction(Intent.ACTION_SEND);
                                    String mime = Util.getMimeTypeFromExtension(FilenameUtils.getExtension(fileArrayList.get(0).getName()));
                                    intent.setType(mime);

                                    Uri uri = Uri.fromFile(fileArrayList.get(0));
                                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                                } else {
                                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);

                                    ArrayList<Uri> files = new ArrayList<Uri>();
                                    boolean is_same = true;
                                    // type starts as null and is set from the first file. If
                                    // getFileType returns null for that file, the next file's type
                                    // is taken instead. Comparison therefore starts at the first
                                    // non-null type, and it stops once one mismatch clears
                                    // is_same.
                                    AppConfig.FileType type = null;

                                    for (File file : fileArrayList) {
                                        Uri uri = Uri.fromFile(file);
                                        files.add(uri);

                                        if (type == null) {
                                            type = Util.getFileType(FilenameUtils.getExtension(file.getName()));
                                        } else if (is_same) {
                                            if (type != Util.getFileType(FilenameUtils.getExtension(file.getName()))) {
                                                is_same = false;
                                            }
                                        }
                                    }

                                    if (!is_same) {
                                        intent.setType("*/*");
                                    } else {
                                        String mime = Util.getMimeTypeFromExtension(FilenameUtils.getExtension(fileArrayList.get(0).getName()));

                                        // same kind of files: share with the wildcard of the top-level type;
                                        // an unknown type goes as the mixed case does
                                        if (mime == null) {
                                            mime = "*/*";
                                        } else if (mime.contains("/")) {
                                            mime = mime.substring(0, mime.indexOf("/")) + "/*";
                                        }
                                        intent.setType(mime);
                                        AppConfig.log("mime was " + mime);
                                    }

                                    // Each file's Uri goes into one parcelable list under
                                    // EXTRA_STREAM, in the order of fileArrayList.
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                                }

                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Snackbar.make(v,R.string.activity_not_found,Snackbar.LENGTH_SHORT).show();
                                AppConfig.log("ActivityNotFoundException " + e);
                            }

                    } else if (item.getItemId() == R.id.action_fast) {

                    // The intent is built on FileApp.ctx and started from activity. The receiving
                    // activity gets a START_FILE_SENDER flag plus the files converted to SendItem
                    // objects.
                    Intent in = new Intent(FileApp.ctx, ShareChatConnectActivity.class);

                    in.putExtra("START_FILE_SENDER",true);
                    in.putExtra("START_FILE_SENDER_FILES", getSendItemListFromFileList(fileArrayList));

                    activity.startActivity(in);

                } else if(item.getItemId() == R.id.action_web){

                        // Same extras as the fast option, but aimed at InviteActivity.
                        Intent in = new Intent(FileApp.ctx, InviteActivity.class);

                        in.putExtra("START_FILE_SENDER",true);
                        in.putExtra("START_FILE_SENDER_FILES", getSendItemListFromFileList(fileArrayList));
                        activity.startActivity(in);
                    }
                    return false;
                }
            });

            PopupMenu.show();

            showing_dialog = true;
        }
    }

    /**
     * Builds one SendItem per file, in list order, with path, name and type. The type comes from
     * Util.getExtFromFileName, not from FilenameUtils as in the share branch. APK items also get
     * their path stored as the url.
     */
    private ArrayList<SendItem> getSendItemListFromFileList(ArrayList<File> fileList) {
        ArrayList<SendItem> sendItemList = new ArrayList<>();
        for(File f: fileList){
            SendItem item = new SendItem();
            AppConfig.FileType fType = Util.getFileType(Util.getExtFromFileName(f.getName()));

            item.setPath(f.getPath());
            item.setName(f.getName());
            item.setType(fType);
            if (fType == AppConfig.FileType.APK)
                item.setUrl(f.getPath());
            sendItemList.add(item);
        }
        return sendItemList;
    }

    /**
     * Implemented by the caller and invoked after a confirmed delete and after any directory
     * choice in the cut or copy chooser.
     */
    public interface FileHandleListener {
        void resetAdapter();
    }
}
