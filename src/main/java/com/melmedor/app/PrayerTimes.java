/*
 * Computes the five daily prayer times from an approximate solar position and picks the next
 * alarm, either a prayer itself or an optional reminder a set number of minutes before it.
 */
package com.melmedor.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class PrayerTimes {
    static final String[] NAMES = {"Subuh", "Zuhur", "Asar", "Magrib", "Isya"};

    /** Fajr, Dhuhr, Asr (Syafi'i), Maghrib and Isha, in epoch milliseconds, or -1 where undefined. */
    static long[] day(LocalDate date, double latitude, double longitude) {
        // Days since the J2000 epoch (2000-01-01 12:00 UTC is epoch day 10,957.5), moved to local
        // solar noon at this longitude.
        final double d = date.toEpochDay() - 10_957.5 + (12 - longitude / 15) / 24;
        // Mean anomaly g, mean longitude q and ecliptic longitude l of the sun, from which
        // obliquity e, declination and right ascension alpha follow.
        final double g = Math.toRadians((357.529 + .98560028 * d) % 360), q = (280.459 + .98564736 * d) % 360,
                l = Math.toRadians(q + 1.915 * Math.sin(g) + .02 * Math.sin(2 * g));
        final double e = Math.toRadians(23.439 - 3.6e-7 * d), declination = Math.asin(Math.sin(e) * Math.sin(l));
        final double alpha = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)));
        // Equation of time in degrees, wrapped into -180..180.
        final double equation = (q - alpha + 540) % 360 - 180;
        // Solar noon in UTC minutes after midnight at 4 minutes per degree; longitude 106.8 with
        // equation 0 gives 720 − 427.2 = 292.8, about 04:53 UTC.
        final double noon = 720 - (longitude + equation) * 4;
        // Asr uses a shadow factor of 1 plus the noon shadow, giving the sun altitude at that
        // time.
        final double phi = Math.toRadians(latitude), shadow = 1 + Math.tan(Math.abs(phi - declination));
        final double asr = Math.toDegrees(Math.atan(1 / shadow));
        // Sun altitude per prayer: 20° below the horizon for Fajr, the noon slot unused, Asr's
        // altitude, −0.833° for sunset with refraction, 18° below for Isha.
        final double[] angle = {-20, 0, asr, -0.833, -18};
        return java.util.stream.IntStream.range(0, angle.length).mapToLong(i -> {
            var cosine = (Math.sin(Math.toRadians(angle[i])) - Math.sin(phi) * Math.sin(declination))
                    / (Math.cos(phi) * Math.cos(declination));
            // Hour angle converted to minutes; Dhuhr is noon itself and Fajr lies before noon, so
            // its offset is negated.
            double delta = i == 1 ? 0 : 4 * Math.toDegrees(Math.acos(cosine));
            if (i == 0) delta = -delta;
            double value = noon + delta;
            // When the sun never reaches the angle, acos yields NaN and the slot is -1; otherwise
            // minutes are rounded up and 2 added, so 292.8 becomes 295, 04:55 UTC on that date.
            return Double.isNaN(value) ? -1 : 60_000 * (date.toEpochDay() * 1_440 + (long) Math.ceil(value) + 2);
        }).toArray();
    }

    static final class Event {
        final long at;
        final int index;
        final boolean early;
        /**
         * Index of an early reminder falling at the same instant, or -1.
         */
        int simultaneousEarly = -1;

        Event(long at, int index, boolean early) {
            this.at = at;
            this.index = index;
            this.early = early;
        }
    }

    static Event next(long now, ZoneId zone, double latitude, double longitude, int earlyMinutes) {
        var date = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        Event next = null;
        // Scans from the day before to two days after the local date, since the UTC-based days can
        // differ from local ones; -1 slots never exceed now.
        for (int offset = -1; offset <= 2; offset++) {
            var times = day(date.plusDays(offset), latitude, longitude);
            // Phase 0 is the early reminder and is skipped when earlyMinutes is 0; phase 1 is the
            // prayer itself.
            for (int i = 0; i < times.length; i++) for (int phase = earlyMinutes == 0 ? 1 : 0; phase < 2; phase++) {
                long at = times[i] - (phase == 0 ? earlyMinutes * 60_000L : 0);
                if (at > now && (next == null || at < next.at)) next = new Event(at, i, phase == 0);
                else if (next != null && at == next.at && next.early != (phase == 0)) {
                    if (phase == 0) next.simultaneousEarly = i;
                    else {
                        var earlyIndex = next.index;
                        next = new Event(at, i, false);
                        next.simultaneousEarly = earlyIndex;
                    }
                }
            }
        }
        return next;
    }
}
