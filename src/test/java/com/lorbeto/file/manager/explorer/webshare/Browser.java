/*
 * Holds one HTTP response, its status, content type and body bytes, produced by get. get runs the
 * request on a worker thread and meanwhile keeps the main looper going through Ui.waitFor until
 * that thread ends; text then decodes the body as UTF-8.
 */
package com.lorbeto.file.manager.explorer.webshare;

import com.lorbeto.file.manager.explorer.Ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * A browser on this machine: a GET to the app's FileServer on 127.0.0.1:8888, made on its own
 * thread while the main looper runs (the server's work may post to it).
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
        // The one-slot array carries the worker's exception back to the calling thread.
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
                    // Both timeouts end the worker within five seconds each if the server does not
                    // answer.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    response.code = connection.getResponseCode();
                    response.type = connection.getContentType();
                    // Statuses of 400 and up are read from the error stream; when that is null,
                    // the body stays empty.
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
        Ui.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !thread.isAlive();
            }
        });
        // A failure on the worker thread surfaces here as an AssertionError naming the path.
        if (error[0] != null) throw new AssertionError("GET " + path, error[0]);
        return response;
    }
}
