package com.melmedor.app;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The app's screen: a WebView with the {@code App} bridge. PrayerEngine adds {@code Prayer} at
 * onStart and loads the page.
 */
public class MainActivity extends Activity {
    private WebView web;
    /** The job that a notice or an alarm opened, until the page takes it. */
    private volatile String job;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        job = getIntent().getStringExtra("jobId");
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "App");
        setContentView(web);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        job = intent.getStringExtra("jobId");
        // The page is already loaded, so it is told to take the job now.
        web.evaluateJavascript("window.openJob && openJob()", null);
    }

    /** The object exposed to the page as {@code App}. Its methods run off the UI thread. */
    public final class Bridge {
        private final StateStore store = new StateStore(MainActivity.this);

        @JavascriptInterface
        public String account() {
            return store.account();
        }

        @JavascriptInterface
        public String switchAccount(String account) {
            return rebuilt(() -> store.switchTo(account.trim()));
        }

        @JavascriptInterface
        public String state() {
            return store.load().toString();
        }

        @JavascriptInterface
        public String save(String state) {
            return rebuilt(() -> store.save(state));
        }

        /** "true" once the change is stored and the reminders rebuilt, "false" when the commit fails, else the error's message. */
        private String rebuilt(Callable<Boolean> change) {
            try {
                synchronized (StateStore.LOCK) {
                    if (!change.call()) return "false";
                    Scheduler.rebuild(MainActivity.this, store.load());
                }
                return "true";
            } catch (Exception error) {
                return error.getMessage();
            }
        }

        /** The job that a notice or an alarm opened, once; "" when there is none. */
        @JavascriptInterface
        public String jobId() {
            String taken = job;
            job = null;
            return taken == null ? "" : taken;
        }

        @JavascriptInterface
        public boolean testAlarm() {
            return Notifier.showAlarm(MainActivity.this, "tes-alarm", store.account(), "Tes alarm",
                    "Alarm jobdesk akan berbunyi seperti ini.", true);
        }

        @JavascriptInterface
        public String backup() {
            try {
                String account = store.account();
                drive(account).save(DriveBackup.pack(account, store.load(),
                        PrayerBackup.snapshot(MainActivity.this, account)));
                return "Backup tersimpan di Google Drive.";
            } catch (Exception error) {
                return error.getMessage();
            }
        }

        /** Merges the newest backup into the local state and takes its prayer settings. */
        @JavascriptInterface
        public String restore() {
            try {
                String account = store.account();
                DriveBackup drive = drive(account);
                JSONObject file = drive.latest();
                if (file == null) return "Belum ada backup di Google Drive.";
                JSONObject backup = DriveBackup.unpack(account, drive.download(file));
                synchronized (StateStore.LOCK) {
                    JSONObject merged = DriveBackup.merge(store.load(), backup.getJSONObject("state"));
                    SharedPreferences.Editor edit = store.put(merged.toString());
                    PrayerBackup.apply(edit, account, backup.getJSONObject("prayer"));
                    if (!edit.commit()) return "Gagal menyimpan backup.";
                    Scheduler.rebuild(MainActivity.this, merged);
                }
                PrayerEvents.clear(MainActivity.this);
                PrayerEvents.schedule(MainActivity.this);
                return "Backup dipulihkan.";
            } catch (Exception error) {
                return error.getMessage();
            }
        }

        private DriveBackup drive(String account) throws Exception {
            String token = GoogleAuthUtil.getToken(MainActivity.this, new Account(account, "com.google"),
                    "oauth2:" + DriveBackup.SCOPE);
            // The setting dtb.drive points the same paths at a Drive server on this machine.
            String root = System.getProperty("dtb.drive");
            return root == null ? new DriveBackup(token)
                    : new DriveBackup(token, url -> (HttpURLConnection) new URL(root + url.getFile()).openConnection());
        }
    }
}
