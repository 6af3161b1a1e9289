/*
 * Turns a list of ShareChatItem into three row kinds chosen by each item's type: FILE gives a file
 * row, MESSAGE or a null type gives a message row, and any other type gives a notice row. Message
 * and file holders extend SideViewHolder, so the avatar, bubble, name and time are bound once
 * before the fields of each kind. is_other places the row at the start edge with a divider-colored
 * bubble and black text; otherwise it sits at the end edge in the primary color with white text.
 * The list is not copied, so every bind reads whatever objects holds at that moment.
 */
package com.lorbeto.file.manager.explorer.adapters.send;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.helper.Util;
import com.lorbeto.file.manager.explorer.model.ShareChatItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * The rows of a sharing session: messages, file transfers with their progress, size and an open
 * action, each on the side of the phone that sent it, and the connect, disconnect and hotspot
 * notices.
 */
public class ShareChatConnectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and matched in onCreateViewHolder to pick the layout and holder
     * class.
     */
    private static final int MESSAGE_VIEW = 0;
    private static final int FILE_VIEW = 1;
    private static final int NOTICE_VIEW = 2;

    protected ArrayList<ShareChatItem> objects;
    Context context;
    LayoutInflater inflater;

    public ShareChatConnectAdapter(ArrayList<ShareChatItem> objects, Context context) {
        this.objects = objects;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a null type gives MESSAGE_VIEW, and CONNECT, DISCONNECT or HOTSPOT_START
        // give NOTICE_VIEW.
        AppConfig.ShareChatItemType type = objects.get(position).type;
        if (type == AppConfig.ShareChatItemType.FILE) {
            return FILE_VIEW;
        } else if (type == AppConfig.ShareChatItemType.MESSAGE || type == null) {
            return MESSAGE_VIEW;
        }
        return NOTICE_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == FILE_VIEW) {
            return new FileViewHolder(inflater.inflate(R.layout.share_chat_file, parent, false));
        } else if (viewType == NOTICE_VIEW) {
            return new NoticeViewHolder(inflater.inflate(R.layout.share_chat_notice, parent, false));
        }
        return new MessageViewHolder(inflater.inflate(R.layout.share_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ShareChatItem item = objects.get(position);
        // A notice holder is not a SideViewHolder, so it must return before the cast below or that
        // cast would throw ClassCastException.
        if (viewHolder instanceof NoticeViewHolder) {
            NoticeViewHolder holder = (NoticeViewHolder) viewHolder;
            holder.text.setText(item.msg);
            // Primary color stays for notices that are neither CONNECT nor DISCONNECT, such as
            // HOTSPOT_START.
            int color = R.color.colorPrimary;
            if (item.type == AppConfig.ShareChatItemType.CONNECT) {
                color = R.color.color_4;
            } else if (item.type == AppConfig.ShareChatItemType.DISCONNECT) {
                color = R.color.color_5;
            }
            holder.text.setTextColor(ContextCompat.getColor(context, color));
            if (item.type == AppConfig.ShareChatItemType.HOTSPOT_START) {
                holder.icon.setImageResource(R.drawable.ic_send_receive);
            } else {
                // Non-hotspot notices show the avatar named by the item, or the default person
                // icon.
                holder.icon.setImageResource(getAvatar(item.avatar_id));
            }
            return;
        }
        SideViewHolder side = (SideViewHolder) viewHolder;
        // Gravity and both visibilities are set on every bind because holders are recycled; a
        // holder last used for the other side would otherwise keep its old placement.
        side.row.setGravity(item.is_other ? Gravity.START : Gravity.END);
        side.avatarOther.setVisibility(item.is_other ? View.VISIBLE : View.GONE);
        side.avatarOwn.setVisibility(item.is_other ? View.GONE : View.VISIBLE);
        // Both avatars get the same image; only the one made visible above is seen.
        side.avatarOther.setImageResource(getAvatar(item.avatar_id));
        side.avatarOwn.setImageResource(getAvatar(item.avatar_id));
        side.bubble.setBackgroundColor(ContextCompat.getColor(context, item.is_other ? R.color.divider : R.color.colorPrimary));
        int textColor = ContextCompat.getColor(context, item.is_other ? R.color.black : R.color.white);
        side.username.setText(item.username);
        side.username.setTextColor(textColor);
        // timestamp is taken as milliseconds since the epoch and formatted in the device's 12- or
        // 24-hour style.
        side.time.setText(DateFormat.getTimeFormat(context).format(new Date(item.timestamp)));
        side.time.setTextColor(textColor);

        if (viewHolder instanceof MessageViewHolder) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            holder.msg.setText(item.msg);
            holder.msg.setTextColor(textColor);
        } else if (viewHolder instanceof FileViewHolder) {
            FileViewHolder holder = (FileViewHolder) viewHolder;
            holder.icon.setImageResource(getFileIcon(item.fileType));
            holder.name.setText(item.msg);
            holder.name.setTextColor(textColor);
            // A non-empty detail string is preferred; otherwise the byte size is formatted through
            // Util.
            String size = item.detail != null && !item.detail.isEmpty() ? item.detail : Util.MakeSizeHumanReadable(item.size, false);
            // With size text S and progress 40 this shows "S  40%"; at 100 or more only S remains.
            holder.detail.setText(item.progress < 100 ? size + "  " + item.progress + "%" : size);
            holder.detail.setTextColor(textColor);
            holder.progress.setProgress(item.progress);
            holder.progress.setVisibility(item.progress < 100 ? View.VISIBLE : View.GONE);
            final File file = item.path == null ? null : new File(item.path);
            // The open button appears only for a finished transfer whose path names a file that
            // exists on this device. Otherwise its listener is cleared so a recycled button cannot
            // open an earlier row's file.
            if (item.progress >= 100 && file != null && file.exists()) {
                holder.open.setVisibility(View.VISIBLE);
                holder.open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(file);
                    }
                });
            } else {
                holder.open.setVisibility(View.GONE);
                holder.open.setOnClickListener(null);
            }
        }
    }

    private int getAvatar(String avatarId) {
        // getIdentifier returns 0 when no drawable has that name; a null id skips the lookup, and
        // both cases fall back to ic_person.
        int id = avatarId == null ? 0 : context.getResources().getIdentifier(avatarId, "drawable", context.getPackageName());
        return id == 0 ? R.drawable.ic_person : id;
    }

    private int getFileIcon(AppConfig.FileType type) {
        // Switching on a null enum throws NullPointerException, so null is handled before the
        // switch.
        if (type == null) {
            return R.drawable.ic_file;
        }
        switch (type) {
            case IMAGE:
                return R.drawable.ic_image;
            case VIDEO:
                return R.drawable.ic_video;
            case AUDIO:
                return R.drawable.ic_audio;
            case APK:
                return R.drawable.ic_apk;
            case DOC:
                return R.drawable.ic_doc;
            case ZIP:
                return R.drawable.ic_archive;
            case CONTACT:
                return R.drawable.ic_person;
            default:
                return R.drawable.ic_file;
        }
    }

    private void open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is found from the file name's extension through Util.
        intent.setDataAndType(Uri.fromFile(file), Util.getMimeTypeFromExtension(Util.getExtFromFileName(file.getName())));
        // context is only known as a Context, and starting an activity from one that is not an
        // Activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppConfig.log("open " + file + " " + e);
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A row with the sender's avatar on its own side and a bubble holding name and time.
     */
    static class SideViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        ImageView avatarOther;
        ImageView avatarOwn;
        LinearLayout bubble;
        TextView username;
        TextView time;

        SideViewHolder(View view) {
            super(view);
            row = (LinearLayout) view.findViewById(R.id.chat_row);
            avatarOther = (ImageView) view.findViewById(R.id.avatar_other);
            avatarOwn = (ImageView) view.findViewById(R.id.avatar_own);
            bubble = (LinearLayout) view.findViewById(R.id.bubble);
            username = (TextView) view.findViewById(R.id.user_name);
            time = (TextView) view.findViewById(R.id.chat_time);
        }
    }

    static class MessageViewHolder extends SideViewHolder {
        TextView msg;

        MessageViewHolder(View view) {
            super(view);
            msg = (TextView) view.findViewById(R.id.chat_msg);
        }
    }

    /**
     * Adds the icon, name, size-and-progress text, progress bar and open button to the shared side
     * views.
     */
    static class FileViewHolder extends SideViewHolder {
        ImageView icon;
        TextView name;
        TextView detail;
        ProgressBar progress;
        Button open;

        FileViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.file_icon);
            name = (TextView) view.findViewById(R.id.file_name);
            detail = (TextView) view.findViewById(R.id.file_detail);
            progress = (ProgressBar) view.findViewById(R.id.file_progress);
            open = (Button) view.findViewById(R.id.file_open);
        }
    }

    /**
     * Notice rows have no side, avatar pair or bubble, only an icon and colored text.
     */
    static class NoticeViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;

        NoticeViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.notice_icon);
            text = (TextView) view.findViewById(R.id.notice_text);
        }
    }
}
