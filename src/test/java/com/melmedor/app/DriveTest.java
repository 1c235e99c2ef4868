package com.melmedor.app;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;

import com.google.android.gms.auth.GoogleAuthUtil;

import drive.DriveServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Backup and restore through the App bridge and the Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DriveServer drive;
    private MainActivity.Bridge bridge;
    private PrayerEngine.Bridge prayer;

    @Before
    public void start() throws Exception {
        drive = Launcher.drive();
        Activity screen = Launcher.launch();
        bridge = (MainActivity.Bridge) Launcher.page(screen).getJavascriptInterface("App");
        prayer = (PrayerEngine.Bridge) Launcher.page(screen).getJavascriptInterface("Prayer");
        bridge.switchAccount("a@gmail.com");
    }

    @After
    public void stop() {
        drive.stop();
        System.clearProperty("dtb.drive");
    }

    @Test
    public void backupMadeTwiceRestoresIntoAnEmptiedAccount() throws Exception {
        // Before any backup, drive.latest() finds no file, so restore returns this message before
        // it touches the state.
        assertEquals("Belum ada backup di Google Drive.", bridge.restore());
        assertTrue(prayer.configure("a@gmail.com", "Bandung", -6.9, 107.6, false, false, 10));
        // Two backups are made, holding j1 with goal 5 and then j2 with goal 7. Restore takes the
        // newest, so only j2 and 7 may come back.
        assertEquals("true", bridge.save("{\"tasks\":[" + JobsTest.task("j1", "2026-01-01T08:00", true) + "],\"goal\":5}"));
        assertEquals("Backup tersimpan di Google Drive.", bridge.backup());
        assertEquals("true", bridge.save("{\"tasks\":[" + JobsTest.task("j2", "2026-01-02T08:00", true) + "],\"goal\":7}"));
        assertEquals("Backup tersimpan di Google Drive.", bridge.backup());

        // Clears these settings and puts back only the active account. The empty state and the
        // city and lead read after restore can then come only from the backup.
        PrayerEngine.settings(app).edit().clear().putString("account", "a@gmail.com").commit();
        assertEquals("{}", bridge.state());
        assertEquals("Backup dipulihkan.", bridge.restore());
        JSONObject state = new JSONObject(bridge.state());
        assertEquals(7, state.getInt("goal"));
        assertEquals("j2", state.getJSONArray("tasks").getJSONObject(0).getString("id"));
        assertEquals(1, state.getJSONArray("tasks").length());
        JSONObject today = new JSONObject(prayer.today("a@gmail.com"));
        assertEquals("Bandung", today.getString("city"));
        assertEquals(10, today.getInt("lead"));
    }

    @Test
    public void backupOfAnotherAccountIsRefused() throws Exception {
        String token = GoogleAuthUtil.getToken(app, new Account("a@gmail.com", "com.google"), "oauth2:" + DriveBackup.SCOPE);
        String root = System.getProperty("dtb.drive");
        new DriveBackup(token, url -> (HttpURLConnection) new URL(root + url.getFile()).openConnection())
                .save(DriveBackup.pack("b@gmail.com", new JSONObject(), new JSONObject()));
        assertEquals("Backup ini milik akun lain.", bridge.restore());
        assertEquals("{}", bridge.state());
    }
}
