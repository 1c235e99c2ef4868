package com.melmedor.app;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks the job state that the page saves, DriveBackup restores and the reminders read. */
final class StateValidator {
    /** The lists of the state, which DriveBackup.merge also joins. */
    static final List<String> LISTS = Arrays.asList("tasks", "tx", "plans", "notes");

    private StateValidator() { }

    /**
     * Returns the checked object. "tasks", "tx", "plans" and "notes" are lists of objects with an
     * id unique in their list; "goal" and "limit" are numbers of at least 0. An absent key counts
     * as empty. Anything else throws with a message for the user.
     */
    static JSONObject validate(String text) {
        try {
            JSONObject state = new JSONObject(text);
            for (String key : LISTS) {
                if (!state.has(key)) continue;
                JSONArray list = state.getJSONArray(key);
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Object id = item.opt("id");
                    if (!(id instanceof String) || ((String) id).isEmpty() || !ids.add((String) id)) throw invalid();
                    if ("tasks".equals(key)) task(item);
                }
            }
            for (String key : new String[]{"goal", "limit"}) {
                Object value = state.opt(key);
                if (value != null && (!(value instanceof Number) || !(((Number) value).doubleValue() >= 0))) throw invalid();
            }
            return state;
        } catch (RuntimeException | org.json.JSONException error) {
            throw invalid();
        }
    }

    /** A task has a name and a date that LocalDateTime reads; done is a flag and interval a positive number of minutes. */
    private static void task(JSONObject task) throws org.json.JSONException {
        Object done = task.opt("done"), interval = task.opt("interval");
        if (!(task.opt("name") instanceof String) || done != null && !(done instanceof Boolean)
                || interval != null && !(interval instanceof Integer && (Integer) interval > 0)) throw invalid();
        LocalDateTime.parse(task.getString("date"));
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Data jobdesk tidak valid.");
    }
}
