/*
 * Gives subclasses a navigation drawer opened from the toolbar, and sends each drawer menu choice
 * to another screen, a share sheet or the store listing. onCreate starts the ad SDK and sets up a
 * +1 button if the current view has one. setUpMenu must run after the subclass has set a layout
 * holding the drawer, toolbar and navigation view; it wires the drawer toggle, menu and header,
 * then posts a final toggle sync. A menu choice goes from the navigation listener to handleClick,
 * which builds one intent per item id, while DrawerLocker turns slide offsets into arrow drawable
 * updates.
 */
package com.lorbeto.file.manager.explorer.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidvcard.android.util.Log;
import com.lorbeto.file.manager.explorer.AppConfig;
import com.lorbeto.file.manager.explorer.FileApp;
import com.lorbeto.file.manager.explorer.R;
import com.lorbeto.file.manager.explorer.model.SendItem;
import com.lorbeto.file.manager.explorer.view.CustomTextView;
import com.lorbeto.file.manager.explorer.view.DrawerArrowDrawable;
import com.google.android.gms.plus.PlusOneButton;
import com.startapp.android.publish.StartAppSDK;

import java.util.ArrayList;

public class BaseMenuActivity extends BaseActivity  {

	/**
	 * Assigned only in setUpMenu, so onClick and the drawer listeners assume setUpMenu has already
	 * run.
	 */
	public DrawerLayout mDrawerLayout;
	Toolbar mToolbar;
	/**
	 * Created in setUpMenu and synced twice: once right away, and again after layout through the
	 * posted Runnable.
	 */
	ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Built in setUpMenu and driven by DrawerLocker from drawer slide offsets.
	 */
	private DrawerArrowDrawable drawerArrowDrawable;
	final String TAG = BaseMenuActivity.class.getSimpleName();

	NavigationView mNavigationView;

	int REQUEST_INVITE = 999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass setup runs first, before the ad SDK and the +1 button lookup.
		super.onCreate(savedInstanceState);
		// Initialise the StartApp SDK
		StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", false);

		// Setting Return Ad off
		StartAppSDK.enableReturnAds(false);

		// findViewById returns null when the current view has no such id, which the null check
		// below handles.
		plus = (PlusOneButton) findViewById(R.id.plus);
		String url = "https://market.android.com/details?id=" + FileApp.ctx.getPackageName();
		// Be sure to use the correct URL to your content.
		if (plus != null)
			plus.initialize(url, PLUS_ONE_REQUEST_CODE);
	}


	/**
	 * Every lookup here calls methods on its view without a null check, so the layout must hold
	 * base_drawer, toolbar and navigationView, or a NullPointerException is thrown.
	 */
	public void setUpMenu() {

		mDrawerLayout = (DrawerLayout)findViewById(R.id.base_drawer);
		// DrawerLocker is registered here; the toggle is added later with addDrawerListener, so
		// both get slide events.
		mDrawerLayout.setDrawerListener(new DrawerLocker());
		/**
		 * Setup the toolbar
		 */
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		// The translucent navigation and status bar flags are only set on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

			w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		// This must come before any getSupportActionBar call below, which would return null
		// without an action bar.
		setSupportActionBar(mToolbar);

		drawerArrowDrawable = new DrawerArrowDrawable(this
				.getResources());
		drawerArrowDrawable.setStrokeColor(getResources().getColor(
				R.color.white));

		/**
		 * Setup Drawer Toggle of the Toolbar
		 */
		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout,mToolbar,R.string.open_browser,R.string.cancel) {

			// invalidateOptionsMenu makes the options menu be rebuilt, so it can change with the
			// drawer's open or closed state.
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				Log.d("", "onDrawerClosed: " + getTitle());
				invalidateOptionsMenu();
			}
		};

		// syncState matches the toggle icon to the drawer's current open or closed position.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
		// The calls run in order, so the last setDisplayHomeAsUpEnabled(true) wins and the up
		// indicator ends up shown, with the title hidden.
		if(mToolbar!=null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// A tap on the toolbar's navigation icon always opens the drawer from the start edge;
			// it never closes it.
			mToolbar.setNavigationOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDrawerLayout.openDrawer(Gravity.START);
				}
			} );
		}
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

		mNavigationView = (NavigationView) findViewById(R.id.navigationView);
		mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Flips the item's checked state, so tapping an already checked item unchecks it.
				if (menuItem.isChecked()) menuItem.setChecked(false);
				else menuItem.setChecked(true);

				// The drawer closes before the chosen screen starts.
				mDrawerLayout.closeDrawers();
				handleClick(menuItem);
				return true;
			}
		});

		// Each category icon gets its own tint through SRC_ATOP. findItem returns null for an id
		// missing from the menu, so the menu must hold all seven ids.
		mNavigationView.getMenu().findItem(R.id.apps).getIcon().setColorFilter(getResources().getColor(R.color.color_4), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.videos).getIcon().setColorFilter(getResources().getColor(R.color.color_5), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.images).getIcon().setColorFilter(getResources().getColor(R.color.color_14), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.audios).getIcon().setColorFilter(getResources().getColor(R.color.color_13), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.docs).getIcon().setColorFilter(getResources().getColor(R.color.color_10), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.zips).getIcon().setColorFilter(getResources().getColor(R.color.install), PorterDuff.Mode.SRC_ATOP);
		mNavigationView.getMenu().findItem(R.id.downloads).getIcon().setColorFilter(getResources().getColor(R.color.color_1), PorterDuff.Mode.SRC_ATOP);

		// Only the first header view is used; every later lookup depends on it being non-null.
		View headerLayout = mNavigationView.getHeaderView(0);

		if (headerLayout != null) {
			AppConfig.log("header was not null");

			CustomTextView app = (CustomTextView) headerLayout
					.findViewById(R.id.app);
			CustomTextView ver = (CustomTextView) headerLayout
					.findViewById(R.id.ver);

			// A +1 button in the header replaces the one found in onCreate, if there is one.
			plus = (PlusOneButton) headerLayout.findViewById(R.id.plus);
			String url = "https://market.android.com/details?id=" + FileApp.ctx.getPackageName();
			// Be sure to use the correct URL to your content.
			if (plus != null)
				plus.initialize(url, PLUS_ONE_REQUEST_CODE);

			if (app != null) {
				app.setText(getResources().getString(R.string.app_name));
			}

			// On API levels above Ice Cream Sandwich the header must hold btn_rate, since likeView
			// is used without a null check.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ImageView likeView = (ImageView) headerLayout.findViewById(R.id.btn_rate);
				likeView.setClickable(true);
				likeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String appName = BaseMenuActivity.this.getPackageName();//your application package name
						// Tries the market scheme first; when no installed app handles it,
						// ActivityNotFoundException sends the user to the web store page instead.
						try {
							BaseMenuActivity.this
									.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id="
													+ appName)));
						} catch (ActivityNotFoundException e) {
							BaseMenuActivity.this
									.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id="
													+ appName)));
						}
					}
				});
			}
			String version;
			PackageManager pm = this.getPackageManager();
			if (ver != null) {
				// If the package lookup fails, the trace is printed and the version text keeps its
				// layout default.
				try {
					version = pm.getPackageInfo(this.getPackageName(), 0).versionName;
					ver.setText("Version " + version);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

			}
		} else AppConfig.log("header was null");

		// Synchronise the state between
		// {@link android.support.v4.widget.ActionBarDrawerToggle ActionBarDrawerToggle}
		// and the {@link android.support.v4.widget.DrawerLayout DrawerLayout}
		// so that the DrawerToggle can correctly update its state when the drawer is opened or closed.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
	}

	/**
	 * Only the home id opens the drawer; any other view id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case android.R.id.home:
				mDrawerLayout.openDrawer(GravityCompat.START);
				break;

		}
	}

	/**
	 * Request code passed to the +1 button when it is set up.
	 */
	static final int PLUS_ONE_REQUEST_CODE = 988;

	private static final int PROFILE_SETTING = 100000;
	private PlusOneButton plus;

	/**
	 * Maps a drawer item id to an intent; any id without a case does nothing.
	 */
	private void handleClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.info:
				startActivity(new Intent(BaseMenuActivity.this, AboutActivity.class));
				break;


			case R.id.fast_share:
				Intent share = new Intent(BaseMenuActivity.this, SendReceiveActivity.class);

				startActivity(share);
				break;

			// The file type category screens send FileTypeActivity a "type" extra. With CLEAR_TOP,
			// if a FileTypeActivity is already in the task, the activities above it are removed.
			case R.id.images:
				Intent imageintent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				imageintent.putExtra("type", AppConfig.FileType.IMAGE.getValue());
				imageintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(imageintent);
				break;

			// If no app can take a text/plain ACTION_SEND, the exception is caught and nothing
			// happens.
			case R.id.share:
				try {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.share_desc)+" https://play.google.com/store/apps/details?id=" + getPackageName()+"&hl=en");
					i.setType("text/plain");
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no app can handle the share intent
				}
				break;

			case R.id.apps:
				Intent intent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				intent.putExtra("type", AppConfig.FileType.APK.getValue());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.videos:
				Intent videoIntent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				videoIntent.putExtra("type", AppConfig.FileType.VIDEO.getValue());
				videoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(videoIntent);

				break;

			// Starts InviteActivity in sender mode with an empty file list, so it opens with no
			// files chosen.
			case R.id.web_share:
				Intent sender = new Intent(BaseMenuActivity.this, InviteActivity.class);

				sender.putExtra("START_FILE_SENDER", true);
				ArrayList<SendItem> sendItems = new ArrayList<>();
				sender.putExtra("START_FILE_SENDER_FILES", sendItems);
				startActivity(sender);
				break;


			case R.id.history:
				startActivity(new Intent(BaseMenuActivity.this, ShareHistoryActivity.class));
				break;

			case R.id.audios:
				Intent audioIntent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				audioIntent.putExtra("type", AppConfig.FileType.AUDIO.getValue());
				audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(audioIntent);
				break;
			case R.id.docs:
				Intent docIntent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				docIntent.putExtra("type", AppConfig.FileType.DOC.getValue());
				docIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(docIntent);
				break;
			case R.id.zips:
				Intent zipIntent = new Intent(BaseMenuActivity.this, FileTypeActivity.class);
				zipIntent.putExtra("type", AppConfig.FileType.ZIP.getValue());
				zipIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(zipIntent);
				break;
			// Unlike the category items, this intent sets no CLEAR_TOP flag.
			case R.id.downloads:
				Intent downIntent = new Intent(BaseMenuActivity.this, StartFileManagerActivity.class);
				// The Downloads directory's path goes under the "path" key.
				downIntent.putExtra("path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
				startActivity(downIntent);
				break;
			case R.id.settings:
				startActivity(new Intent(BaseMenuActivity.this, SettingsActivity.class));
				break;
			// Same store fallback as the header rate button: market scheme first, then the web
			// URL.
			case R.id.rate:
				try {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ getPackageName())));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ getPackageName())));
				}
				break;
		}
	}

	/**
	 * Tracks the slide offset, which runs from 0 when closed to 1 when open, and turns it into
	 * flip and progress values for the arrow drawable.
	 */
	private class DrawerLocker implements DrawerLayout.DrawerListener {
		private boolean flipped;
		private float offset;

		@Override
		public void onDrawerSlide(View v, float offset) {
			this.offset = offset;
			// Flip only changes near the ends and holds between them. For example, after a full
			// open (0.995 or more) flipped stays true at 0.5 while closing, and only turns false
			// at 0.005 or less.
			if (offset >= .995) {
				flipped = true;
				drawerArrowDrawable.setFlip(flipped);
			} else if (offset <= .005) {
				flipped = false;
				drawerArrowDrawable.setFlip(flipped);
			}

			// The progress parameter is updated on every slide event, whatever the flip state.
			drawerArrowDrawable.setParameter(offset);
		}

		/**
		 * The remaining callbacks are empty; menu invalidation on open and close is done by the
		 * drawer toggle.
		 */
		@Override
		public void onDrawerOpened(View v) {
		}

		@Override
		public void onDrawerClosed(View v) {

		}

		@Override
		public void onDrawerStateChanged(int state) {
		}
	}

}
