/*
 * Launches the app through the package manager's launch intent and lays the window out at 720 by
 * 1280 pixels, the size the qualifiers describe (360 by 640 dp at xhdpi's factor of 2). It keeps
 * the texts whose views are at least partly on screen and renders the window through native
 * graphics to a PNG. TestHost.setUp must run first, because the activity's loaders and the address
 * lookups depend on what it registers.
 */
package com.lorbeto.file.manager.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorbeto.file.manager.explorer.activities.StartFileManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: launches the activity that the manifest's MAIN/LAUNCHER filter names, checks
 * that the home shows, prints the screen's title and visible texts and writes it to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsHome() throws Exception {
        TestHost.setUp();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        assertEquals(StartFileManagerActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(StartFileManagerActivity.class, launch).setup().get();
        // Runs the messages posted during setup before the views are read.
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.recycler) instanceof RecyclerView);

        View root = activity.getWindow().getDecorView();
        Ui.layout(root, 1280);
        List<String> texts = new ArrayList<>();
        for (String text : Ui.texts(root)) {
            // byText returns the first shown view with that text, so for a repeated text only the
            // visibility of that first view counts.
            if (Ui.byText(root, text).getGlobalVisibleRect(new Rect())) texts.add(text);
        }
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Texts: " + texts);
        // The bitmap has the same size as the layout, so the whole window fits in the image.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        // The target folder must already exist, or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + png.getAbsolutePath());
        // Both lookups return loopback because of the hotspot address, ARP table and Wi-Fi info
        // that TestHost.setUp stored.
        assertEquals("127.0.0.1", com.lorbeto.file.manager.explorer.helper.Util.getServerIp());
        assertEquals("127.0.0.1", com.lorbeto.file.manager.explorer.helper.Util.getIpAddress());
        assertTrue(texts.contains(activity.getString(R.string.files)));
    }
}
