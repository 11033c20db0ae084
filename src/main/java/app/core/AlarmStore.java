/*
 * Persists the alarm list as one JSON array in a private SharedPreferences file; every change
 * reads the whole list, edits it in memory and writes it all back. Positions are indexes into that
 * stored order, so callers should take them from a fresh getAll.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;

import model.Alarm;

import com.google.gson.reflect.TypeToken;

public class AlarmStore {
    private Context context;
    private Gson gson;
    private String key = "alarms";

    public AlarmStore(Context context) {
        this.context = context;
        gson = new GsonBuilder().disableHtmlEscaping().create();
    }

    private SharedPreferences prefs() {
        // The file name is the package name plus ".alarms"; the same key holds the JSON inside it.
        return context.getSharedPreferences(context.getPackageName() + "." + key, Context.MODE_PRIVATE);
    }

    private void save(ArrayList<Alarm> alarms){
        String json = gson.toJson(alarms);
        // apply writes to disk asynchronously, but a following getAll already sees the new value.
        prefs().edit().putString(key, json).apply();
    }

    public void add(Alarm alarm) {
        ArrayList<Alarm> alarms = getAll();
        alarms.add(alarm);
        save(alarms);
    }

    public ArrayList<Alarm> getAll() {
        String json = prefs().getString(key, null);
        // With no stored JSON yet, a new empty list is returned instead of null.
        if (json == null) return new ArrayList<Alarm>();

        Type listType = new TypeToken<ArrayList<Alarm>>() {}.getType();
        return gson.fromJson(json, listType);
    }

    /**
     * position must be a valid list index. Otherwise ArrayList throws before
     * anything is saved.
     */
    public void remove(int position) {
        ArrayList<Alarm> alarms = getAll();
        alarms.remove(position);
        save(alarms);
    }

    public void update(int position, Alarm alarm) {
        ArrayList<Alarm> alarms = getAll();
        alarms.set(position, alarm);
        save(alarms);
    }
}
