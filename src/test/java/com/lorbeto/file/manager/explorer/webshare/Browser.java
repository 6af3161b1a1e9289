package com.lorbeto.file.manager.explorer.webshare;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.andexert.library.RippleView;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * A browser on this machine: a GET to the app's FileServer on 127.0.0.1:8888, made on its own
 * thread while the main looper runs (the server's work may post to it). Also taps a RippleView
 * as a finger does and waits on the main looper.
 */
class Browser {
    int code;
    String type;
    byte[] body;

    String text() throws Exception {
        return new String(body, "UTF-8");
    }

    static Browser get(final String path) throws Exception {
        final Browser response = new Browser();
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    response.code = connection.getResponseCode();
                    response.type = connection.getContentType();
                    InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while (in != null && (n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    response.body = out.toByteArray();
                    connection.disconnect();
                } catch (Exception e) {
                    error[0] = e;
                }
            }
        });
        thread.start();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !thread.isAlive();
            }
        });
        if (error[0] != null) throw new AssertionError("GET " + path, error[0]);
        return response;
    }

    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Starts the ripple where a finger lands and draws its frames until it completes. */
    static void tap(RippleView ripple) {
        ripple.animateRipple(1, 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 500; i++) ripple.draw(canvas);
        ShadowLooper.idleMainLooper();
    }
}
