/*
 * Computes when a reminder should fire next and whether it is due, from epoch milliseconds and a
 * time zone.
 */
package com.melmedor.app;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Small deterministic reminder scheduling policy. */
public final class ReminderPolicy {
    private ReminderPolicy() { }

    public static long next(long scheduledAt, boolean repeating, String repeat,
            int intervalMinutes, long now, ZoneId zone) {
        // Monthly repeats anchor to the day of month of scheduledAt in this zone.
        return next(scheduledAt, repeating, repeat, intervalMinutes, now, zone,
                Instant.ofEpochMilli(scheduledAt).atZone(zone).getDayOfMonth());
    }

    /** @param anchorDay day of month that monthly repeats return to, so shorter months do not shift it for good. */
    public static long next(long scheduledAt, boolean repeating, String repeat,
            int intervalMinutes, long now, ZoneId zone, int anchorDay) {
        // A one-off reminder still ahead keeps its time; once passed it advances in steps of
        // intervalMinutes, at least 5, to the first step after now. Example: due 10:00, interval
        // 3, now 10:12 gives 5-minute steps, 12/5 = 2, plus 1, so 10:15.
        if (!repeating) return scheduledAt > now ? scheduledAt
                : scheduledAt + (((now - scheduledAt) / (Math.max(5, intervalMinutes) * 60_000L)) + 1)
                        * (Math.max(5, intervalMinutes) * 60_000L);
        // Unknown repeat values yield -1.
        if (!"daily".equals(repeat) && !"weekly".equals(repeat) && !"monthly".equals(repeat)) return -1;
        var value = Instant.ofEpochMilli(scheduledAt).atZone(zone);
        int stepDays = "weekly".equals(repeat) ? 7 : 1;
        // Anchor is clamped to 1..31.
        int anchor = Math.max(1, Math.min(31, anchorDay));
        // The do-while advances at least one step even when scheduledAt is still ahead, and keeps
        // stepping until the time is after now.
        do {
            if ("monthly".equals(repeat)) {
                var month = YearMonth.from(value).plusMonths(1);
                // Shorter months clamp to their last day, but the next month returns to the
                // anchor: anchor 31 goes Jan 31, Feb 28, Mar 31.
                value = ZonedDateTime.of(month.atDay(Math.min(anchor, month.lengthOfMonth())),
                        value.toLocalTime(), zone);
            } else value = value.plusDays(stepDays);
        } while (value.toInstant().toEpochMilli() <= now);
        return value.toInstant().toEpochMilli();
    }

    public static boolean shouldNotify(long scheduledAt, boolean acknowledged, long now) {
        // Due once the scheduled time is reached, unless already acknowledged.
        return !acknowledged && scheduledAt <= now;
    }
}
