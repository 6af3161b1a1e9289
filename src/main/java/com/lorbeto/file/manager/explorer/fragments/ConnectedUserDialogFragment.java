/*
 * Dialog listing the users passed in its arguments, either read-only or in a confirm mode where
 * each user can be toggled and the chosen list goes back to the host activity. onCreateDialog
 * builds a title-less white window, and onCreateView inflates the connected-users layout, reads
 * the arguments and adds one inflated row per user to the container. In confirm mode every user
 * starts selected, and the row checkmarks edit selectedUsers. Send then hands that list to
 * ConnectedUserDialogListener before dismissing. Outside confirm mode the Send/Cancel controls are
 * hidden, and Send only dismisses.
 */
package com.lorbeto.file.manager.explorer.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.model.User;
import com.lorbeto.file.manager.explorer.view.CustomTextView;

import java.util.ArrayList;

public class ConnectedUserDialogFragment extends DialogFragment {
    /**
     * Users to list; it stays empty unless the arguments carry a "data" key, which then replaces
     * it.
     */
    ArrayList<User> connectedUsers = new ArrayList<>();
    /**
     * Users ticked in confirm mode; this same list object is what the listener receives on Send.
     */
    ArrayList<User> selectedUsers = new ArrayList<>();
    @BindView(R.id.icon)
    ImageView icon;
    @BindView(R.id.name)
    CustomTextView name;
    @BindView(R.id.name_layout)
    LinearLayout nameLayout;
    @BindView(R.id.users)
    CustomTextView users;
    @BindView(R.id.container)
    LinearLayout container;
    @BindView(R.id.button_send)
    TextView buttonSend;
    @BindView(R.id.button_cancel)
    TextView buttonCancel;
    @BindView(R.id.controls)
    LinearLayout controls;

    /**
     * Header name, avatar resource name and the confirm flag; each keeps its default unless the
     * matching argument key is present.
     */
    String username = "";
    String avtara_id = "";
    boolean isConfirm = false;

    public ConnectedUserDialogFragment() {
    }

    /**
     * Supplies the window: no title bar, white background and wrap-content size, with a bare
     * RelativeLayout as initial content that DialogFragment swaps for the view returned by
     * onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the content
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // creating the dialog
        final Dialog dialog = new Dialog(getActivity(), com.lorbeto.file.manager.explorer.R.style.filemanager_FullDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container1, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_connected_users, container1);
        ButterKnife.bind(this, rootView);
        Bundle bundle = getArguments();
        // The optional keys are read only when "data" is present, so arguments without it leave
        // name, avatar and confirm at their defaults.
        if (bundle != null && bundle.containsKey("data")) {
            connectedUsers = bundle.getParcelableArrayList("data");
            if (bundle.containsKey("data_basename")) {
                username = bundle.getString("data_basename");
            }
            if (bundle.containsKey("data_avatar_id")) {
                avtara_id = bundle.getString("data_avatar_id");
            }
            if (bundle.containsKey("data_confirm")) {
                isConfirm = bundle.getBoolean("data_confirm");
            }
        }
        if (!username.equals("")) {
            name.setText(username);
        }
        // The count shown is one more than the list size: with 3 users passed, the text is "4 "
        // followed by the connected_users string.
        users.setText((connectedUsers.size() + 1) + " " + getActivity().getString(R.string.connected_users));
        if (!avtara_id.equals("")) {
            // The drawable is looked up by name in this app's package at run time, so avtara_id
            // has to match a drawable resource name.
            icon.setImageResource(getResources().getIdentifier(avtara_id, "drawable", getActivity().getPackageName()));
        }

        if (!isConfirm) {
            controls.setVisibility(View.GONE);
        }
        // Confirm mode preselects everyone, so pressing Send without any taps returns the full
        // list, and a tap deselects a user.
        if (isConfirm) {
            selectedUsers.addAll(connectedUsers);
        }

        LayoutInflater inflater1 = LayoutInflater.from(getActivity());
        for (final User user : connectedUsers) {
            // Each row is inflated without a parent and appended to the container in list order.
            LinearLayout base = (LinearLayout) inflater1.inflate(R.layout.connected_user, null);
            final ImageView avatar = (ImageView) base.findViewById(R.id.avatar);
            final ImageView selection = (ImageView) base.findViewById(R.id.selection);
            TextView name = (TextView) base.findViewById(R.id.name);

            if (!isConfirm) {
                selection.setVisibility(View.GONE);
            }

            if (isConfirm) {
                selection.setClickable(true);
                selection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Toggles membership and swaps the checkmark visuals; contains and remove
                        // go through User.equals to find the entry.
                        if (selectedUsers.contains(user)) {
                            selectedUsers.remove(user);
                            selection.setBackgroundResource(R.color.transparent);
                            selection.setImageResource(R.drawable.circle_unchecked);
                        } else {
                            selectedUsers.add(user);
                            selection.setBackgroundResource(R.drawable.circle_checked);
                            selection.setImageResource(R.drawable.ic_check);
                        }
                    }
                });
            }
            // Each row's avatar is resolved from the same avtara_id as the header icon.
            avatar.setImageResource(getResources().getIdentifier(avtara_id, "drawable", getActivity().getPackageName()));
            name.setText(user.username);
            container.addView(base);
        }

        buttonSend.setClickable(true);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConfirm) {
                    // The host activity must implement ConnectedUserDialogListener, or this cast
                    // throws ClassCastException when Send is pressed in confirm mode.
                    ConnectedUserDialogListener listener = (ConnectedUserDialogListener) getActivity();
                    listener.onFinishEditDialog(selectedUsers);
                }
                dismiss();
            }
        });

        buttonCancel.setClickable(true);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }

    /**
     * Implemented by the hosting activity to receive the users still selected when Send is
     * pressed.
     */
    public interface ConnectedUserDialogListener {
        void onFinishEditDialog(ArrayList<User> selectedUsers);
    }

}
