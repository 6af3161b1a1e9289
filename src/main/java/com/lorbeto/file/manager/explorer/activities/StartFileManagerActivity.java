/*
 * Picks one of two layouts from the launching intent: a two-page pager with tabs, or a single
 * FileManagerFragment placed in the base container with the pager and tabs hidden. In browser mode
 * the back key is offered to that fragment first, and it leaves the screen only when the fragment
 * declines the press.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.fragments.FileManagerFragment;
import com.lorbeto.file.manager.explorer.fragments.StartFileManagerFragment;
import com.lorbeto.file.manager.explorer.fragments.StartShareFragment;

/**
 * The launcher. Without extras it shows the home: the file dashboard and the sharing cards as two
 * pages. With the extra "path" it shows the folder browser rooted at that folder.
 */
public class StartFileManagerActivity extends BaseMenuActivity {

    private FileManagerFragment fileManagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_file_manager);
        String path = getIntent().getStringExtra("path");
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        if (path == null) {
            pager.setAdapter(new HomeAdapter(getSupportFragmentManager()));
            tabs.setupWithViewPager(pager);
        } else {
            pager.setVisibility(View.GONE);
            tabs.setVisibility(View.GONE);
            // After a configuration change the fragment manager restores the earlier fragment, so
            // it is looked up before making a new one; otherwise a second copy would be stacked in
            // the container.
            fileManagerFragment = (FileManagerFragment) getSupportFragmentManager().findFragmentById(R.id.base);
            if (fileManagerFragment == null) {
                Bundle bundle = new Bundle();
                // The folder reaches the fragment as the argument named base.
                bundle.putString("base", path);
                fileManagerFragment = new FileManagerFragment();
                fileManagerFragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().add(R.id.base, fileManagerFragment).commit();
            }
        }
        // Runs in both modes, after the content view is set.
        setUpMenu();
    }

    @Override
    public void onBackPressed() {
        // Home mode leaves fileManagerFragment null, so back goes straight to the default; in
        // browser mode a true from the fragment means it consumed the press.
        if (fileManagerFragment == null || !fileManagerFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    class HomeAdapter extends FragmentPagerAdapter {

        HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the sharing page; a new fragment is made whenever
            // the pager asks for one.
            return position == 0 ? new StartFileManagerFragment() : new StartShareFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.files : R.string.share);
        }

        @Override
        public int getCount() {
            // Must match the two cases that getItem and getPageTitle tell apart.
            return 2;
        }
    }
}
