/*
 * Lets the user pick items to send from six tabs: files, videos, images, apps, music and contacts.
 * Picks arrive through onItemSelected, which updates the shared sendItems list and shows the send
 * button only while that list is non-empty. Send either returns the list to a caller that started
 * this screen for a result, or passes it on to ShareChatConnectActivity, and finishes in both
 * cases. loadToolBarSearch opens a full-screen search dialog whose Enter key starts
 * FileSearchActivity with the typed text.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.SendItemSelectionListerner;
import com.lorbeto.file.manager.explorer.fragments.FileManagerFragment;
import com.lorbeto.file.manager.explorer.fragments.send.AppsFragment;
import com.lorbeto.file.manager.explorer.fragments.send.ContactSelectFragment;
import com.lorbeto.file.manager.explorer.fragments.send.FileSelectFragment;
import com.lorbeto.file.manager.explorer.managers.FileBroadCastManager;
import com.lorbeto.file.manager.explorer.model.SendItem;

import java.util.ArrayList;

public class FileSelectActivity extends AppCompatActivity implements SendItemSelectionListerner {

    HomeAdapter adapter;
    ViewPager viewpager;
    public FileBroadCastManager fileBroadCastManager;
    Button send;
    final String DISPLAY_FRAGMENT_TAG = "displayFragment";

    @Override
    public void onItemSelected(SendItem file, boolean select) {
        if (select) sendItems.add(file);
        else {
            sendItems.remove(file);
        }
        // The send button's visibility tracks whether anything is selected.
        if (sendItems.size() > 0) send.setVisibility(View.VISIBLE);
        else send.setVisibility(View.GONE);
        AppConfig.log("send items size " + sendItems.size());
    }

    /**
     * Kept in selection order. This is the parcelable list handed out when send is pressed.
     */
    ArrayList<SendItem> sendItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_select);
        adapter = new HomeAdapter(getSupportFragmentManager());
        viewpager = (ViewPager) findViewById(R.id.pager);
        send = (Button) findViewById(R.id.send);
        viewpager.setAdapter(adapter);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(mToolbar);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        // SRC_ATOP tints the arrow's opaque pixels white while keeping its shape.
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        final TabLayout slidingTabLayout = (TabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setTabTextColors(getResources().getColor(R.color.hint), getResources().getColor(R.color.white));
        // The tabs take their titles from HomeAdapter.getPageTitle, one per page.
        slidingTabLayout.setupWithViewPager(viewpager);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCallingActivity is non-null only when this screen was started for a result.
                // The selection then goes back under "data"; otherwise it is forwarded as
                // "START_FILE_SENDER_FILES" together with the "START_FILE_SENDER" flag.
                if (getCallingActivity() != null) {
                    Intent data = new Intent();
                    data.putParcelableArrayListExtra("data", sendItems);
                    setResult(RESULT_OK, data);
                } else {
                    final Intent intent = new Intent(FileSelectActivity.this, ShareChatConnectActivity.class);
                    intent.putExtra("START_FILE_SENDER", true);
                    intent.putParcelableArrayListExtra("START_FILE_SENDER_FILES", sendItems);
                    startActivity(intent);
                }
                // Finishing in both branches is what delivers the result to the caller.
                finish();
            }
        });
    }

    /**
     * As a FragmentStatePagerAdapter it may destroy off-screen pages and saves their state.
     * getItem is then called again, creating a fresh fragment each time a page is rebuilt.
     */
    class HomeAdapter extends FragmentStatePagerAdapter {

        private int mScrollY;

        public void setScrollY(int y) {
            mScrollY = y;
        }

        public HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Maps 0 to files, 1 to videos, 2 to images, 3 to apps and 4 to music. Any other
            // position shows contacts.
            return position == 0 ? getResources().getString(R.string.files) : position == 1 ? getResources().getString(R.string.videos)
                    : position == 2 ? getResources().getString(R.string.images) : position == 3 ? getResources().getString(R.string.apps)
                    : position == 4 ? getResources().getString(R.string.music) : getResources().getString(R.string.contacts);
        }

        @Override
        public int getCount() {
            // Must stay in step with the titles in getPageTitle and the branches in getItem, which
            // cover positions 0 to 5.
            return 6;
        }

        @Override
        public Fragment getItem(int position) {
            // Each position matches exactly one branch, so checking 5 before 4 changes nothing. A
            // position outside 0 to 5 would return null.
            Fragment fragment = null;
            if (position == 0) {
                Bundle bundle = new Bundle();
                // The Files tab reuses the browsing fragment in pick mode, rooted at "/".
                bundle.putInt("type", FileManagerFragment.TYPE_PICK);
                bundle.putString("base", "/");
                fragment = new FileManagerFragment();
                fragment.setArguments(bundle);
            } else if (position == 1) {
                Bundle bundle = new Bundle();
                // Videos, images and music share one fragment class and differ only in the "type"
                // argument.
                bundle.putInt("type", AppConfig.FileType.VIDEO.getValue());
                fragment = new FileSelectFragment();
                fragment.setArguments(bundle);

            } else if (position == 2) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", AppConfig.FileType.IMAGE.getValue());
                fragment = new FileSelectFragment();
                fragment.setArguments(bundle);
            } else if (position == 3) {
                fragment = new AppsFragment();
            } else if (position == 5) {
                fragment = new ContactSelectFragment();
            } else if (position == 4) {
                Bundle bundle = new Bundle();
                bundle.putInt("type", AppConfig.FileType.AUDIO.getValue());
                fragment = new FileSelectFragment();
                fragment.setArguments(bundle);
            }

            return fragment;
        }

    }

    public void loadToolBarSearch() {
        View toolbarSearch = getLayoutInflater().inflate(R.layout.search_view, null);
        LinearLayout parent_ToolbarSearch = (LinearLayout) toolbarSearch.findViewById(R.id.parent_toolbar_search);
        ImageView img_tool_back = (ImageView) toolbarSearch.findViewById(R.id.img_tool_back);
        final EditText edt_tool_search = (EditText) toolbarSearch.findViewById(R.id.edt_tool_search);
        ImageView img_tool_mic = (ImageView) toolbarSearch.findViewById(R.id.img_tool_mic);


        edt_tool_search.setHint(getResources().getString(R.string.search));

        // The dialog is not cancelable, so only Enter, the back image or the mic image close it.
        final Dialog toolbarSearchDialog = new Dialog(FileSelectActivity.this, R.style.MaterialSearch);
        toolbarSearchDialog.setContentView(toolbarSearch);
        toolbarSearchDialog.setCancelable(false);
        toolbarSearchDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The window is sized to fill the screen and anchored to the bottom.
        toolbarSearchDialog.getWindow().setGravity(Gravity.BOTTOM);


        toolbarSearchDialog.show();


        // Set after show so the keyboard opens together with the dialog.
        toolbarSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        edt_tool_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });


        edt_tool_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;

                // Only Enter is consumed. Other keys return false so the EditText still handles
                // them.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:

                        // The keyboard is hidden using the field's window token before dismissing,
                        // while that window still exists.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edt_tool_search.getWindowToken(), 0);
                        toolbarSearchDialog.dismiss();

                        // FileSearchActivity reads "search" as both the query and its toolbar
                        // title.
                        Intent intent = new Intent(FileSelectActivity.this, FileSearchActivity.class);
                        intent.putExtra("search", edt_tool_search.getText().toString());
                        startActivity(intent);


                        handled = true;
                        break;
                }

                return handled;
            }
        });


        img_tool_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toolbarSearchDialog.dismiss();
            }
        });


        img_tool_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mic image clears the text and closes the dialog without searching.
                edt_tool_search.setText("");
                toolbarSearchDialog.dismiss();
            }
        });


    }

    /**
     * Makes sure finish runs only once, however many back events arrive.
     */
    boolean is_backpresed = false;

    @Override
    public void onBackPressed() {
        if (is_backpresed == false) {
            is_backpresed = true;
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event, with repeat count 0, is intercepted. Returning true marks
        // it handled, and repeats go on to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (is_backpresed == false) {
                is_backpresed = true;
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
