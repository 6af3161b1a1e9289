/*
 * Supplies a RecyclerView with rows built from a mixed list: share-history counts, a
 * received-files count, invite and share-to-PC cards, a row of three recommended apps and a
 * scrolling ad strip. getItemViewType decides each row's kind from the runtime class of its entry,
 * and for a ShareType entry from its type value. onCreateViewHolder inflates the matching layout.
 * onBindViewHolder fills the holder and wires clicks that start activities or report ad
 * impressions and clicks. These methods all read the same objects list by position, and none of
 * them changes it.
 */
package com.lorbeto.file.manager.explorer.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.andexert.library.RippleView;
import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.activities.InviteActivity;
import com.lorbeto.file.manager.explorer.activities.ShareHistoryActivity;
import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;
import com.lorbeto.file.manager.explorer.model.ReceivedFiles;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.model.ShareHistory;
import com.lorbeto.file.manager.explorer.model.ShareType;
import com.lorbeto.file.manager.explorer.view.CustomTextView;
import com.startapp.android.publish.nativead.NativeAdDetails;

import java.util.ArrayList;

public class ShareSendReceiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes that onCreateViewHolder compares with ==; each must differ from the rest, or
     * rows would get the wrong layout.
     */
    private int COUNT_VIEW=0;
    private int RECOMMENDATION_VIEW=1;
    private int FB_AD_VIEW=2;
    private int INVITE_VIEW=3;
    private int INBOX_VIEW=4;
    /**
     * Returned for INVITE_SEND_RECEIVE entries but given no branch in onCreateViewHolder, so such
     * rows fall through to the invite layout and bind as invite cards.
     */
    private int INVITE_SEND_VIEW=5;
    private int SHARE_PC_VIEW=6;

    /**
     * The caller's list, kept by reference. getItemCount, getItemViewType and onBindViewHolder all
     * read it by position, so it must not be null.
     */
    ArrayList<Object> objects;
    Context context;

    /**
     * Built once from context and reused for every row inflation.
     */
    LayoutInflater inflator;


    public ShareSendReceiveAdapter(ArrayList<Object> objects,Context context) {
        this.objects=objects;
        this.context=context;
        inflator= LayoutInflater.from(context);
        AppConfig.log("objects "+objects);

    }

    @Override
    public int getItemCount() {
        // Each entry is one row, so the count is the list size.
        return objects.size();
    }


    /**
     * The tests run from top to bottom and the first match wins; an entry that matches none of
     * them, such as a String, becomes INVITE_VIEW. For example, a ShareType whose type is SHARE_PC
     * returns 6, and onCreateViewHolder then builds a PCViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if(objects.get(position) instanceof ShareHistory){
            return COUNT_VIEW;
        }else if(objects.get(position) instanceof ReceivedFiles){
            return INBOX_VIEW;
        }else if(objects.get(position) instanceof ShareType){
            ShareType type= (ShareType) objects.get(position);
            if(type.type== AppConfig.ShareType.INVITE_SEND_RECEIVE){
                return INVITE_SEND_VIEW;
            }else if(type.type== AppConfig.ShareType.INVITE){
                return INVITE_VIEW;
            }else if(type.type== AppConfig.ShareType.SHARE_PC){
                return SHARE_PC_VIEW;
            }else {
                return INVITE_VIEW;
            }
        }else if(objects.get(position) instanceof ArrayList){
            // Only the first element decides, and a list of NativeAdDetails becomes
            // RECOMMENDATION_VIEW. An empty list throws IndexOutOfBoundsException at get(0), so
            // such entries must hold at least one item, and binding needs three.
            if(((ArrayList)objects.get(position)).get(0) instanceof NativeAdDetails){
                return RECOMMENDATION_VIEW;
            }else {
                return INVITE_VIEW;
            }
        }else if(objects.get(position) instanceof NativeAdsManager){
            return FB_AD_VIEW;
        }else {
            return INVITE_VIEW;
        }
    }

    /**
     * Maps each code to a layout and holder; INVITE_VIEW and any unmatched code both give an
     * InviteViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


       // Inflating with a null parent means the layout_ attributes on each row root are not
       // applied against the RecyclerView. ViewHolder is abstract, so the ad strip gets an empty
       // anonymous subclass with no bound fields. Binding casts its itemView to CardView, so the
       // root of horizontal_ad_holder must be a CardView.
       return viewType==COUNT_VIEW? new CountViewHolder(inflator.inflate(R.layout.layout_share_history,null))
                : viewType==INVITE_VIEW? new InviteViewHolder(inflator.inflate(R.layout.layout_invite,null))
               :viewType==INBOX_VIEW? new InboxViewHolder(inflator.inflate(R.layout.layout_inbox,null))
               :viewType==SHARE_PC_VIEW? new PCViewHolder(inflator.inflate(R.layout.layout_share_pc,null))
               :viewType==RECOMMENDATION_VIEW? new AdViewHolder(inflator.inflate(R.layout.layout_app_recommendations,null))
               :viewType==FB_AD_VIEW? new RecyclerView.ViewHolder(inflator.inflate(R.layout.horizontal_ad_holder,null)){}
               :new InviteViewHolder(inflator.inflate(R.layout.layout_invite,null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // This branches on the holder class, not on the view type. It relies on onCreateViewHolder
        // having built the holder that matches the entry at this position. The Facebook ad row has
        // a plain holder, so it goes by its entry.
        if(viewHolder instanceof CountViewHolder){
            CountViewHolder holder= (CountViewHolder) viewHolder;
            ShareHistory shareHistory= (ShareHistory) objects.get(position);
            // Concatenating with an empty string turns each count into text, so setText receives a
            // CharSequence.
            holder.apkCount.setText(""+shareHistory.apps);
            holder.imageCount.setText(""+shareHistory.images);
            holder.musicCount.setText(""+shareHistory.music);
            holder.videoCount.setText(""+shareHistory.videos);
            // The listener is set on every bind and replaces the previous one, because a recycled
            // holder can come back for another entry of the same type.
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ShareHistoryActivity.class));
                }
            });
        }else if(viewHolder instanceof InviteViewHolder){

            InviteViewHolder holder= (InviteViewHolder) viewHolder;

            holder.inviteLinear.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    context.startActivity(new Intent(context, InviteActivity.class));
                }
            });
        }else if(viewHolder instanceof InboxViewHolder){
            ((TextView) viewHolder.itemView.findViewById(R.id.inbox_count)).setText(""+((ReceivedFiles) objects.get(position)).count);
            ((InboxViewHolder) viewHolder).inbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the file manager at the folder that FileApp.getCurrentDirectory
                    // returns for this context, passed under the extra key path.
                    context.startActivity(new Intent(context, StartFileManagerActivity.class).putExtra("path", FileApp.getCurrentDirectory(context)));
                }
            });
        }else if(viewHolder instanceof PCViewHolder){

            PCViewHolder holder= (PCViewHolder) viewHolder;

            holder.webShareLinear.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleView rippleView) {
                    // Opens InviteActivity with START_FILE_SENDER set to true and a new, empty
                    // ArrayList of SendItem under START_FILE_SENDER_FILES; the list is built fresh
                    // on each click.
                    Intent intent = new Intent(context,InviteActivity.class);
                    intent.putExtra("START_FILE_SENDER",true);

                    ArrayList<SendItem> sendItems = new ArrayList<>();
                    intent.putExtra("START_FILE_SENDER_FILES",sendItems);
                    context.startActivity(intent);
                }
            });
        }else if(viewHolder instanceof AdViewHolder){
            AdViewHolder holder= (AdViewHolder) viewHolder;
            // Unchecked cast of the row's entry. The code reads indexes 0, 1 and 2, so the list
            // needs at least three NativeAdDetails, or get throws IndexOutOfBoundsException;
            // getItemViewType looked only at the first.
            final ArrayList<NativeAdDetails> ads= (ArrayList<NativeAdDetails>) objects.get(position);

            AppConfig.log("image url startapp "+ads.get(0).getImageUrl());
            // Glide fetches each image URL asynchronously and sets it into the matching icon when
            // it arrives.
            Glide.with(context).load(ads.get(0).getImageUrl()).into(holder.adIcon1);
            Glide.with(context).load(ads.get(1).getImageUrl()).into(holder.adIcon2);
            Glide.with(context).load(ads.get(2).getImageUrl()).into(holder.adIcon3);
            holder.adTitle1.setText(ads.get(0).getTitle());
            holder.adTitle2.setText(ads.get(1).getTitle());
            holder.adTitle3.setText(ads.get(2).getTitle());
            // Selecting a TextView is what lets marquee ellipsizing scroll a long title, if the
            // layout sets that mode.
            holder.adTitle1.setSelected(true);
            holder.adTitle2.setSelected(true);
            holder.adTitle3.setSelected(true);
            // Each rating shows one decimal in the default locale, rounded half up: 4.46 shows as
            // 4.5, and in some locales as 4,5.
            holder.adDesc1.setText("" + String.format("%.1f", ads.get(0).getRating()));
            holder.adDesc2.setText("" + String.format("%.1f", ads.get(1).getRating()));
            holder.adDesc3.setText("" + String.format("%.1f", ads.get(2).getRating()));

            // Impressions go out on every bind, so a row that is scrolled away and back reports
            // them again.
            ads.get(0).sendImpression(context);
            ads.get(1).sendImpression(context);
            ads.get(2).sendImpression(context);

            // Each handler captures the final ads list and reports a click for the ad at its own
            // index.
            holder.adParent1.setClickable(true);
            holder.adParent1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ads.get(0).sendClick(context);
                }
            });
            holder.adParent2.setClickable(true);
            holder.adParent2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ads.get(1).sendClick(context);
                }
            });
            holder.adParent3.setClickable(true);
            holder.adParent3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ads.get(2).sendClick(context);
                }
            });
        }else if(objects.get(position) instanceof NativeAdsManager){
            // The card is cleared before anything is added, so a rebound or recycled card never
            // stacks two strips. When isLoaded is false, the card stays empty until a later bind.
            NativeAdsManager manager= (NativeAdsManager) objects.get(position);
            ((CardView) viewHolder.itemView).removeAllViews();
            if(manager.isLoaded())
                ((CardView) viewHolder.itemView).addView(new NativeAdScrollView(context,manager,NativeAdView.Type.HEIGHT_100));
        }

    }

    /**
     * Holds the share-history row. ButterKnife.bind fills its fields, and onBindViewHolder reads
     * only the four counts and share. As a non-static inner class, each holder keeps a reference
     * to the adapter.
     */
    class CountViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.share)
        CardView share;
        @BindView(R.id.app)
        ImageView app;
        @BindView(R.id.apk)
        CustomTextView apk;
        @BindView(R.id.apk_count)
        CustomTextView apkCount;
        @BindView(R.id.apps)
        LinearLayout apps;
        @BindView(R.id.video)
        ImageView video;
        @BindView(R.id.video_title)
        CustomTextView videoTitle;
        @BindView(R.id.video_count)
        CustomTextView videoCount;
        @BindView(R.id.videos)
        LinearLayout videos;
        @BindView(R.id.image)
        ImageView image;
        @BindView(R.id.image_title)
        CustomTextView imageTitle;
        @BindView(R.id.image_count)
        CustomTextView imageCount;
        @BindView(R.id.images)
        LinearLayout images;
        @BindView(R.id.music)
        ImageView music;
        @BindView(R.id.music_title)
        CustomTextView musicTitle;
        @BindView(R.id.music_count)
        CustomTextView musicCount;
        @BindView(R.id.musics)
        LinearLayout musics;

        CountViewHolder(View view) {
            super(view);
            // Binding in the constructor means every field is set before onBindViewHolder reads
            // it, and a missing view throws here, when the holder is created.
            ButterKnife.bind(this,view);
        }
    }

    class InviteViewHolder extends RecyclerView.ViewHolder{

        /**
         * The adapter starts InviteActivity from this view's ripple-complete listener, not from a
         * plain click listener.
         */
        @BindView(R.id.ripple_invite)
        RippleView inviteLinear;
        @BindView(R.id.invite_image)
        ImageView inviteImage;
        @BindView(R.id.invite)
        CardView invite;

        InviteViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }

    /**
     * Holds the share-to-PC card; onBindViewHolder uses only webShareLinear.
     */
    class PCViewHolder extends RecyclerView.ViewHolder{


        @BindView(R.id.ripple_web_share)
        RippleView webShareLinear;
        @BindView(R.id.web_share_image)
        ImageView webShareImage;
        @BindView(R.id.web_share)
        CardView webShare;

        PCViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }
    /**
     * Unlike the other holders, this one is static and holds no adapter reference. Only the
     * received count (inbox_count) is set on bind.
     */
    static class InboxViewHolder extends RecyclerView.ViewHolder{


        @BindView(R.id.inbox_linear)
        LinearLayout inboxLinear;
        @BindView(R.id.inbox_image)
        ImageView inboxImage;
        @BindView(R.id.inbox)
        CardView inbox;

        InboxViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }


    /**
     * Holds three ad slots, each with an icon, a title, rating text and a clickable parent, filled
     * from entries 0 to 2 of the row's list.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.ad_icon_1)
        ImageView adIcon1;
        @BindView(R.id.ad_title_1)
        CustomTextView adTitle1;
        @BindView(R.id.ad_desc_1)
        CustomTextView adDesc1;
        @BindView(R.id.ad_parent_1)
        LinearLayout adParent1;
        @BindView(R.id.ad_icon_2)
        ImageView adIcon2;
        @BindView(R.id.ad_title_2)
        CustomTextView adTitle2;
        @BindView(R.id.ad_desc_2)
        CustomTextView adDesc2;
        @BindView(R.id.ad_parent_2)
        LinearLayout adParent2;
        @BindView(R.id.ad_icon_3)
        ImageView adIcon3;
        @BindView(R.id.ad_title_3)
        CustomTextView adTitle3;
        @BindView(R.id.ad_desc_3)
        CustomTextView adDesc3;
        @BindView(R.id.ad_parent_3)
        LinearLayout adParent3;
        @BindView(R.id.card)
        CardView card;

        AdViewHolder(View view) {
            super(view);
            ButterKnife.bind(this,view);
        }
    }

}
