/*
 * Checks the APK viewer and its parser against the manifest of the build's own resource package.
 * One test copies that package to shared storage, opens it through a VIEW intent, and reads the
 * shown name, icon, size, package, version details, launcher and component lists. Another feeds it
 * an invalid archive and expects an error toast. A third compares ApkParser's answers with what
 * the platform's PackageManager reads from the same file, and also parses the platform's framework
 * package.
 */
package com.fenrito.filehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrito.filehandler.apk.ApkParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkInfoTest {

    private static final String APP = "com.lorbeto.file.manager.explorer";

    // The build's resource package holds the app's manifest in binary XML, as an APK does.
    private static File builtApk() {
        // The basedir property is used when it is set, and the working directory otherwise.
        return new File(System.getProperty("basedir", System.getProperty("user.dir")), "target/resources.ap_");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingAnApkShowsWhatItsManifestDeclares() throws Exception {
        // Handlers.file copies the bytes into shared storage, where the viewer finds them by their
        // Uri.
        File apk = Handlers.file("Download/app.apk", Files.readAllBytes(builtApk().toPath()));
        Activity activity = Handlers.open(Handlers.view(apk, "application/vnd.android.package-archive")).get();

        assertEquals("File Manager", text(activity, R.id.name));
        assertNotNull(((ImageView) activity.findViewById(R.id.icon)).getDrawable());
        // The expected size goes through Formatter with the activity as context, so the check
        // holds in any locale.
        assertEquals(Formatter.formatFileSize(activity, apk.length()), text(activity, R.id.file_details));
        assertEquals(APP, text(activity, R.id.pkg));
        // Each of the four lines ends in a newline, the last one included.
        assertEquals("App Version: 1.0\nApp VersionCode: 1\nApp MinSDK: 16\nApp TargetSDK: 23\n",
                text(activity, R.id.app_info));
        assertEquals(APP + ".activities.StartFileManagerActivity", text(activity, R.id.app_launcher));
        assertTrue(text(activity, R.id.app_permission).startsWith("android.permission.INTERNET\n"));
        assertTrue(text(activity, R.id.app_activities).contains("com.fenrito.filehandler.activities.EditorActivity\n"));
        assertEquals("com.fenrito.filehandler.services.MusicService\n", text(activity, R.id.app_services));
        // A manifest without receivers or providers shows the word None, not an empty field.
        assertEquals("None", text(activity, R.id.app_receivers));
        assertEquals("None", text(activity, R.id.app_providers));
    }

    @Test
    public void aFileThatIsNoApkIsSaidSo() throws Exception {
        File apk = Handlers.file("Download/bad.apk", "not an archive".getBytes());
        Handlers.open(Handlers.view(apk, "application/vnd.android.package-archive"));
        // The text is compared exactly, so any other wording of the error fails the test.
        assertEquals("This file cannot be read", ShadowToast.getTextOfLatestToast());
    }

    private static List<String> names(ComponentInfo[] components) {
        List<String> names = new ArrayList<>();
        // A null array is treated as no components, so it compares equal to the parser's empty
        // list.
        for (ComponentInfo component : components == null ? new ComponentInfo[0] : components) {
            names.add(component.name);
        }
        return names;
    }

    @Test
    public void parserReadsWhatThePlatformReadsFromTheManifest() throws Exception {
        ApkParser app = new ApkParser(builtApk());
        PackageInfo platform = RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(
                builtApk().getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                        | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
        assertEquals(platform.packageName, app.getPackageName());
        assertEquals(platform.versionName, app.getVersionName());
        // versionCode is an int on PackageInfo while the parser returns a string, hence
        // String.valueOf.
        assertEquals(String.valueOf(platform.versionCode), app.getVersionCode());
        assertEquals(Arrays.asList(platform.requestedPermissions), app.getPermissions());
        // relative names such as ".activities.AboutActivity" come back with the package in front
        assertEquals(names(platform.activities), app.getActivities());
        assertEquals(names(platform.services), app.getServices());
        assertEquals(names(platform.receivers), app.getReceivers());
        assertEquals(names(platform.providers), app.getProviders());

        // The platform's own package: a much larger manifest, with no launcher activity.
        ApkParser framework = new ApkParser(new File("/usr/share/android-framework-res/framework-res.apk"));
        assertEquals("android", framework.getPackageName());
        assertTrue(framework.getActivities().contains("com.android.internal.app.ChooserActivity"));
        // The parser answers null, not an empty string, when it finds no launcher.
        assertNull(framework.getLauncherActivity());
    }
}
