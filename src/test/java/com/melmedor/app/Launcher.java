package com.melmedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import drive.DriveServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app in Robolectric as Android's launcher would, the launcher activity and
 * the application class taken from the manifest, with the Drive replacement from stubs/ on this
 * machine, and prints what the screen loaded and which bridges it has.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: Android's HttpURLConnection is OkHttp's, which takes PATCH. Once per JVM. */
    static synchronized void androidHttp() {
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
        } catch (Error alreadySet) {
            // Installed by an earlier test in this JVM.
        }
    }

    /** Starts the Drive replacement and points the app's setting dtb.drive at it. */
    static DriveServer drive() throws Exception {
        androidHttp();
        DriveServer drive = new DriveServer(0);
        System.setProperty("dtb.drive", "http://127.0.0.1:" + drive.port());
        return drive;
    }

    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
                .asSubclass(Activity.class), start).setup().get();
    }

    static ShadowWebView page(Activity screen) {
        return shadowOf((WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void start() throws Exception {
        DriveServer drive = drive();
        Activity screen = launch();
        ShadowWebView page = page(screen);
        String html = new String(screen.getAssets().open("index.html").readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Loaded: " + page.getLastLoadedUrl() + " (" + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + ")");
        for (String bridge : new String[]{"App", "Prayer"}) {
            System.out.println("Bridge " + bridge + ": " + page.getJavascriptInterface(bridge).getClass().getName());
        }
        System.out.println("Drive replacement: " + System.getProperty("dtb.drive"));
        drive.stop();
    }
}
