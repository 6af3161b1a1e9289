/*
 * Shows the details of an APK file that was opened through the intent's data Uri. onCreate
 * inflates the layout, binds the views and sets up a transparent toolbar whose title follows the
 * collapsing app bar. It then resolves the Uri to a file path. Version, SDK levels and component
 * lists come from ApkParser, while the package name, label and icon come from the platform
 * PackageManager reading the same archive. Each list is joined one entry per line into its own
 * text view.
 */
package com.fenrito.filehandler.activities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtil;
import com.fenrito.filehandler.R;
import com.fenrito.filehandler.apk.ApkParser;
import com.fenrito.filehandler.logging.AppLog;

import java.io.File;

public class ApkInfoActivity extends BaseActivity {

    private Uri fileUri = null;

    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;

    @BindView(R.id.pkg)
    TextView pkg;

    @BindView(R.id.app_info)
    TextView appInfoText;

    @BindView(R.id.app_launcher)
    TextView appLauncher;

    @BindView(R.id.app_permission)
    TextView appPermission;

    @BindView(R.id.app_activities)
    TextView appActivities;

    @BindView(R.id.app_services)
    TextView appServices;

    @BindView(R.id.app_receivers)
    TextView appReceivers;

    @BindView(R.id.app_providers)
    TextView appProviders;

    @BindView(R.id.icon)
    ImageView icon;

    @BindView(R.id.name)
    TextView name;

    @BindView(R.id.file_details)
    TextView fileDetails;

    @BindView(R.id.header)
    RelativeLayout header;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_info);
        // Binding has to follow setContentView because the views are looked up in the inflated
        // layout, and appBarLayout is used just below.
        ButterKnife.bind(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.white));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            }
        }

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                AppLog.log("veticalOffset " + Math.abs(verticalOffset) + " totalScrollRange" + appBarLayout.getTotalScrollRange());
                // The title changes only while the bar is not fully collapsed. Within 20 px of
                // full collapse it is blanked; otherwise it shows the app name. With a scroll
                // range of 300, an offset of -290 leaves 10 and clears the title, and an offset of
                // -100 leaves 200 and shows the name. At -300 neither branch runs, so the last
                // title stays.
                if(Math.abs(verticalOffset)<appBarLayout.getTotalScrollRange()) {
                    if (appBarLayout.getTotalScrollRange() - Math.abs(verticalOffset) < 20) {
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle("");
                    }
                    else {
                        if (getSupportActionBar() != null)
                            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
                    }

                }
            }
        });

        // Without intent data nothing is parsed, and every view keeps its layout text.
        if (getIntent().getData() != null) {
            fileUri = getIntent().getData();
            if (fileUri != null) {
                try {

                    // If getPath returns null, the File constructor throws NullPointerException,
                    // which the catch below turns into the toast.
                    File apkFile = new File(FileUtil.getPath(this, fileUri));

                    ApkParser apkParser = new ApkParser(apkFile);
                    // These lines only write to standard output and change no view.
                    System.out.println("APK: " + apkFile);
                    System.out.println("  .packageName    = " + apkParser.getPackageName());
                    System.out.println("  .appVersion     = " + apkParser.getVersionName());
                    System.out.println("  .appVersionCode = " + apkParser.getVersionCode());

                    // Formats apkFile.length() into a readable size string using the application
                    // context.
                    fileDetails.setText(Formatter.formatFileSize(getApplicationContext(), apkFile.length()));

                    PackageManager packageManager = getPackageManager();
                    // Reads the archive without installing it. Flags 0 request no component lists;
                    // those come from ApkParser instead. Any exception in this block stops filling
                    // the remaining views, views already set keep their values, and a toast says
                    // the file cannot be read.
                    PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
                    pkg.setText(packageInfo.packageName);

                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Archive info is pointed at the APK file for both source paths so that
                    // getApplicationLabel and loadIcon below read their resources from this
                    // archive.
                    appInfo.sourceDir = apkFile.getAbsolutePath();
                    appInfo.publicSourceDir = apkFile.getAbsolutePath();

                    name.setText(packageManager.getApplicationLabel(appInfo));
                    icon.setImageDrawable(appInfo.loadIcon(packageManager));

                    // Each of the four lines ends in a newline, so the text ends with an empty
                    // line.
                    String info = "";
                    info += "App Version: " + apkParser.getVersionName() + "\n";
                    info += "App VersionCode: " + apkParser.getVersionCode() + "\n";
                    info += "App MinSDK: " + apkParser.getMinSdkVersion() + "\n";
                    info += "App TargetSDK: " + apkParser.getTargetSdkVersion() + "\n";
                    appInfoText.setText(info);

                    String permissions = "";
                    // Permissions and activities are joined with no fallback, so an empty list
                    // leaves an empty view, unlike services, receivers and providers below.
                    for (String pm : apkParser.getPermissions()) {
                        permissions += pm + "\n";
                    }
                    appPermission.setText(permissions);

                    String activities = "";
                    for (String acts : apkParser.getActivities()) {
                        activities += acts + "\n";
                    }
                    appActivities.setText(activities);

                    String services = "";
                    for (String svcs : apkParser.getServices()) {
                        services += svcs + "\n";
                    }
                    // An empty list yields the empty string, which is replaced with the "none"
                    // resource text instead of leaving the view blank.
                    if (services.equals("")) {
                        services = getResources().getString(R.string.none);
                    }
                    appServices.setText(services);

                    String receivers = "";
                    for (String recvs : apkParser.getReceivers()) {
                        receivers += recvs + "\n";
                    }
                    if (receivers.equals("")) {
                        receivers = getResources().getString(R.string.none);
                    }
                    appReceivers.setText(receivers);

                    String providers = "";
                    for (String provs : apkParser.getProviders()) {
                        providers += provs + "\n";
                    }
                    if (providers.equals("")) {
                        providers = getResources().getString(R.string.none);
                    }
                    appProviders.setText(providers);

                    // When no launcher activity is reported, the view keeps its layout text.
                    if (apkParser.getLauncherActivity() != null) {
                        appLauncher.setText(apkParser.getLauncherActivity());
                    }

                } catch (Exception e) {
                    // Any exception from parsing or from the PackageManager ends here. This
                    // includes getPackageArchiveInfo returning null for an unreadable archive,
                    // which fails at the packageName read. The activity stays open and shows a
                    // short toast.
                    Toast.makeText(this, R.string.no_read_access, Toast.LENGTH_SHORT).show();
                }
            } else {
                finish();
            }
        }
    }

}
