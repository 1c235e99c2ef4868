/*
 * Checks the app's core rules: per-account state, input validation, the backup envelope and merge,
 * prayer settings, sealed text, reminder steps and prayer times. Robolectric supplies a working
 * Application, so StateStore and PrayerBackup write real SharedPreferences, while the other tests
 * call static helpers with fixed inputs. Failures are matched through refused on the exact
 * exception message, so rewording any message in the checked classes breaks these tests. Reminder
 * times are built in UTC so every expected millisecond value is exact.
 */
package com.melmedor.app;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: state, backup envelopes, prayer settings, crypto, reminder steps, prayer times. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * fail throws AssertionError, which catch (Exception) does not catch, so an accepted action
     * still fails the test. A thrown Exception passes only if its message matches exactly.
     */
    private static void refused(String message, ThrowingRunnable action) {
        try {
            action.run();
            fail("accepted: " + message);
        } catch (Exception error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Lets the lambdas throw checked exceptions such as JSONException, which Runnable does not
     * allow.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void stateBelongsToItsAccount() throws Exception {
        StateStore store = new StateStore(app);
        // One store object keeps separate state per account: the second account starts with an
        // empty object of length 0, and switching back brings goal 3 back.
        store.switchTo("a@gmail.com");
        assertTrue(store.save("{\"goal\":3}"));
        assertEquals(3, store.load().getInt("goal"));
        store.switchTo("b@gmail.com");
        assertEquals("b@gmail.com", store.account());
        assertEquals(0, store.load().length());
        store.switchTo("a@gmail.com");
        assertEquals(3, store.load().getInt("goal"));
    }

    @Test
    public void validatorRefusesEachBadCase() {
        String task = "{\"id\":\"t\",\"name\":\"n\",\"date\":\"2026-01-01T08:00\"";
        // The accepted input has four top-level keys and the result must have length 4. It also
        // shows that goal 0, a fractional limit of 1.5, done true and interval 5 all pass.
        assertEquals(4, StateValidator.validate("{\"tasks\":[" + task + ",\"done\":true,\"interval\":5}],\"notes\":[{\"id\":\"x\"}],\"goal\":0,\"limit\":1.5}").length());
        // In order: a non-object root, truncated JSON, tasks that are not an array, a tx entry
        // that is a number, an empty plan, an empty note id, a duplicate note id, a negative goal,
        // a string limit, a task with no name, an unparseable date, a non-boolean done, and
        // interval 0. Every case must give the same message.
        for (String bad : new String[]{"[]", "{", "{\"tasks\":{}}", "{\"tx\":[1]}", "{\"plans\":[{}]}", "{\"notes\":[{\"id\":\"\"}]}",
                "{\"notes\":[{\"id\":\"x\"},{\"id\":\"x\"}]}", "{\"goal\":-1}", "{\"limit\":\"5\"}", "{\"tasks\":[{\"id\":\"t\",\"date\":\"2026-01-01T08:00\"}]}",
                "{\"tasks\":[" + task.replace("2026-01-01T08:00", "besok") + "}]}", "{\"tasks\":[" + task + ",\"done\":\"ya\"}]}",
                "{\"tasks\":[" + task + ",\"interval\":0}]}"}) {
            refused("Data jobdesk tidak valid.", () -> StateValidator.validate(bad));
        }
    }

    @Test
    public void backupEnvelopeIsCheckedAndMerged() throws Exception {
        // lat and lon are strings here, unlike the numbers in the prayer validation test, and pack
        // still accepts them.
        JSONObject prayer = new JSONObject("{\"city\":\"Solo\",\"lat\":\"-7.5\",\"lon\":\"110.8\",\"on\":true,\"gps\":false,\"lead\":5}");
        String envelope = DriveBackup.pack("a", new JSONObject("{\"notes\":[{\"id\":\"r\"}]}"), prayer);
        assertEquals("Solo", DriveBackup.unpack("a", envelope).getJSONObject("prayer").getString("city"));
        // The envelope is bound to account "a", so opening it as "b" is refused.
        refused("Backup ini milik akun lain.", () -> DriveBackup.unpack("b", envelope));
        // Anything after the envelope's JSON is refused, not ignored.
        refused("Isi tambahan setelah backup tidak valid.", () -> DriveBackup.unpack("a", envelope + "{}"));
        // Editing the payload text while keeping the rest of the envelope must fail the integrity
        // check.
        JSONObject changed = new JSONObject(envelope);
        changed.put("payload", changed.getString("payload").replace("Solo", "Sala"));
        refused("Versi atau integritas backup tidak valid.", () -> DriveBackup.unpack("a", changed.toString()));

        JSONObject remote = new JSONObject("{\"notes\":[{\"id\":\"r\"},{\"id\":\"l\",\"v\":2}],\"goal\":9}");
        // With no local notes, the remote goal of 9 is taken.
        assertEquals(9, DriveBackup.merge(new JSONObject("{\"notes\":[]}"), remote).getInt("goal"));
        // Merge trace: local has goal 1 and note l with v 1, and remote adds note r and l with v
        // 2. The local goal 1 stays, notes are joined by id into two entries, and the first entry
        // keeps the local v 1.
        JSONObject merged = DriveBackup.merge(new JSONObject("{\"notes\":[{\"id\":\"l\",\"v\":1}],\"goal\":1}"), remote);
        assertEquals(1, merged.getInt("goal"));
        assertEquals(2, merged.getJSONArray("notes").length());
        assertEquals(1, merged.getJSONArray("notes").getJSONObject(0).getInt("v"));
    }

    @Test
    public void prayerSettingsMigrateOnceAndKeepTheirBounds() throws Exception {
        // Settings are written to the old "prayer-local" file before the first preferences call.
        // The second edit there does not show up, so the copy happens only once.
        app.getSharedPreferences("prayer-local", 0).edit().putString("a.city", "Medan").putInt("a.lead", 7).commit();
        SharedPreferences settings = PrayerBackup.preferences(app);
        assertEquals("Medan", settings.getString("a.city", null));
        app.getSharedPreferences("prayer-local", 0).edit().putString("a.city", "Padang").commit();
        assertEquals("Medan", PrayerBackup.preferences(app).getString("a.city", null));

        // An empty object passes, so every field is optional.
        PrayerBackup.validate(new JSONObject());
        String good = "{\"city\":\"Solo\",\"lat\":-7.5,\"lon\":110.8,\"on\":true,\"gps\":false,\"lead\":120}";
        PrayerBackup.validate(new JSONObject(good));
        // 120 is accepted and 121 refused, which marks the upper bound of lead. A blank city and a
        // missing gps are refused too.
        for (String bad : new String[]{good.replace("120", "121"), good.replace("\"Solo\"", "\" \""), good.replace(",\"gps\":false", "")}) {
            refused("Pengaturan sholat tidak valid.", () -> PrayerBackup.validate(new JSONObject(bad)));
        }
        // Latitude 65.5 fails with its own location message, not the general settings message.
        refused("Lokasi sholat tidak valid.", () -> PrayerBackup.validate(new JSONObject(good.replace("-7.5", "65.5"))));
    }

    @Test
    public void sealedTextOpensOnlyUnchangedWithItsKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecretKey key = generator.generateKey();
        String sealed = Crypto.seal("rahasia", key);
        assertEquals("rahasia", Crypto.open(sealed, key));
        // Sealing the same text twice must give different output.
        assertNotEquals(sealed, Crypto.seal("rahasia", key));
        byte[] bytes = java.util.Base64.getDecoder().decode(sealed);
        // A single flipped bit in the decoded bytes must be caught by the authentication tag.
        bytes[14] ^= 1;
        String changed = java.util.Base64.getEncoder().encodeToString(bytes);
        assertThrows(javax.crypto.AEADBadTagException.class, () -> Crypto.open(changed, key));
        assertThrows(javax.crypto.AEADBadTagException.class, () -> Crypto.open(sealed, generator.generateKey()));
        // "AAAA" is valid Base64 of only three bytes and must fail with the message rather than a
        // crypto exception.
        refused("Data terenkripsi tidak valid", () -> Crypto.open("AAAA", key));
    }

    @Test
    public void remindersStepForward() {
        ZoneId zone = ZoneOffset.UTC;
        long ten = LocalDateTime.of(2026, 1, 1, 10, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), minute = 60_000;
        // Without repeat, the due time is returned while it is still ahead. 25 minutes late with
        // 10, the result is 30 minutes past due. At the due time with 1, it is 5 minutes past.
        assertEquals(ten, ReminderPolicy.next(ten, false, null, 10, ten - minute, zone));
        assertEquals(ten + 30 * minute, ReminderPolicy.next(ten, false, null, 10, ten + 25 * minute, zone));
        assertEquals(ten + 5 * minute, ReminderPolicy.next(ten, false, null, 1, ten, zone));
        // A daily reminder checked a minute before its due time still moves one day past it.
        assertEquals(ten + 1440 * minute, ReminderPolicy.next(ten, true, "daily", 0, ten - minute, zone));
        // Weekly, checked exactly 7 days after due, steps to 14 days, so the result lies strictly
        // after now.
        assertEquals(ten + 14 * 1440 * minute, ReminderPolicy.next(ten, true, "weekly", 0, ten + 7 * 1440 * minute, zone));
        // An unknown rule gives -1.
        assertEquals(-1, ReminderPolicy.next(ten, true, "yearly", 0, ten, zone));
        long jan31 = ten + 30 * 1440 * minute;
        // From Jan 31, monthly clamps to Feb 28. The extra argument 31 then carries the original
        // day, so the next step goes to Mar 31 and not Mar 28.
        long feb28 = ReminderPolicy.next(jan31, true, "monthly", 0, jan31, zone);
        assertEquals(LocalDate.of(2026, 2, 28), ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(feb28), zone).toLocalDate());
        assertEquals(LocalDate.of(2026, 3, 31), ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(
                ReminderPolicy.next(feb28, true, "monthly", 0, feb28, zone, 31)), zone).toLocalDate());
        // At the due time, true in the second argument blocks the notification and false allows
        // it.
        assertFalse(ReminderPolicy.shouldNotify(ten, true, ten));
        assertTrue(ReminderPolicy.shouldNotify(ten, false, ten));
    }

    @Test
    public void prayerTimesOfJakarta() {
        ZoneId jakarta = ZoneId.of("Asia/Jakarta");
        LocalDate day = LocalDate.of(2024, 6, 21);
        long[] times = PrayerTimes.day(day, -6.2, 106.8);
        String[] published = {"04:42", "11:55", "15:16", "17:49", "19:04"};
        for (int i = 0; i < 5; i++) {
            long expected = day.atTime(java.time.LocalTime.parse(published[i])).atZone(jakarta).toInstant().toEpochMilli();
            // Each computed time must be within 5 minutes of the expected clock time and later
            // than the one before.
            assertTrue(PrayerTimes.NAMES[i] + " " + (times[i] - expected) / 60_000, Math.abs(times[i] - expected) <= 5 * 60_000);
            if (i > 0) assertTrue(times[i] > times[i - 1]);
        }
        // Starting from times[1] with lead 10, the next event is the early warning 10 minutes
        // before times[2].
        PrayerTimes.Event early = PrayerTimes.next(times[1], jakarta, -6.2, 106.8, 10);
        assertEquals(times[2] - 10 * 60_000, early.at);
        assertTrue(early.early);
        assertEquals(2, early.index);
        // lead is the gap from index 3 to 4, floored to whole minutes, so index 4's early warning
        // falls on times[3]. The two are expected to be reported as one event, with
        // simultaneousEarly naming 4.
        int lead = (int) ((times[4] - times[3]) / 60_000);
        PrayerTimes.Event both = PrayerTimes.next(times[3] - 1, jakarta, -6.2, 106.8, lead);
        assertEquals(times[3], both.at);
        assertEquals(3, both.index);
        assertFalse(both.early);
        assertEquals(4, both.simultaneousEarly);
    }
}
