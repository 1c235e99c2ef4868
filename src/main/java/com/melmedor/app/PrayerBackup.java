/*
 * Keeps per-account prayer settings in the "dtb" preferences under "account.key" names and
 * converts them to and from JSON for backup. preferences migrates the old "prayer-local" file
 * first. snapshot reads one account's six keys, validate accepts an empty object or all six with
 * typed, bounded values, and apply writes a validated object, removing keys it lacks.
 */
package com.melmedor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class PrayerBackup {
	private static final List<String> KEYS = Arrays.asList("city","lat","lon","on","gps","lead");
	/** Copies the old "prayer-local" preferences into "dtb" once, then returns "dtb". */
	static synchronized SharedPreferences preferences(Context c) {
		SharedPreferences target = c.getSharedPreferences("dtb", Context.MODE_PRIVATE);
		// The flag is committed together with the copied values, so a failed commit lets the
		// migration run again next time.
		if (target.getBoolean("prayerMigrated",false)) return target;
		SharedPreferences.Editor e = target.edit();
		// Only Boolean, Integer, Long and String values are copied; Float and string-set values
		// are dropped.
		for (Map.Entry<String,?> old : c.getSharedPreferences("prayer-local", Context.MODE_PRIVATE).getAll().entrySet()) {
			Object value = old.getValue();
			if (value instanceof Boolean) e.putBoolean(old.getKey(), (Boolean)value);
			else if (value instanceof Integer) e.putInt(old.getKey(), (Integer)value);
			else if (value instanceof Long) e.putLong(old.getKey(), (Long)value);
			else if (value instanceof String) e.putString(old.getKey(), (String)value);
		}
		if (!e.putBoolean("prayerMigrated",true).commit()) throw new IllegalStateException("Gagal memuat pengaturan sholat.");
		return target;
	}
	static JSONObject snapshot(Context c,String account) throws JSONException { Map<String,?> all=preferences(c).getAll(); JSONObject o=new JSONObject(); for(String k:KEYS) if(all.containsKey(account+"."+k)) o.put(k,all.get(account+"."+k)); validate(o); return o; }
	/**
	 * Example: lead 121 or lat 70 is rejected. lat and lon may be strings, since getDouble parses
	 * them, and apply stores them as strings.
	 */
	static void validate(JSONObject o) throws JSONException { if(o.length()==0) return; if(o.length()!=KEYS.size()||!(o.get("on") instanceof Boolean)||!(o.get("gps") instanceof Boolean)||!(o.get("lead") instanceof Integer)||o.getInt("lead")<0||o.getInt("lead")>120||!(o.get("city") instanceof String)||o.getString("city").trim().isEmpty()||o.getString("city").length()>80) throw new IllegalArgumentException("Pengaturan sholat tidak valid."); double lat=o.getDouble("lat"),lon=o.getDouble("lon"); if(!Double.isFinite(lat)||!Double.isFinite(lon)||Math.abs(lat)>65||Math.abs(lon)>180) throw new IllegalArgumentException("Lokasi sholat tidak valid."); }
	static void apply(SharedPreferences.Editor e,String account,JSONObject o) throws JSONException { validate(o); for(String k:KEYS) { String full=account+"."+k; if(!o.has(k)) e.remove(full); else if("lead".equals(k)) e.putInt(full,o.getInt(k)); else if("gps".equals(k)||"on".equals(k)) e.putBoolean(full,o.getBoolean(k)); else e.putString(full,o.getString(k)); } }
}
