package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;

import model.Alarm;

import com.google.gson.reflect.TypeToken;

/**
 * Keeps all alarms as one JSON list in a private preferences file named after the package plus
 * ".alarms".
 */
public class AlarmStore {
    private Context context;
    private Gson gson;
    private String key = "alarms";

    public AlarmStore(Context context) {
        this.context = context;
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        gson = builder.create();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName() + "." + key, Context.MODE_PRIVATE);
    }

    private void save(ArrayList<Alarm> alarmTypes){
        String json = gson.toJson(alarmTypes);
        prefs().edit().putString(key, json).apply();
    }

    /**
     * Every change reads the whole list, edits it and writes it back. apply() commits
     * asynchronously.
     */
    public void add(Alarm alarm) {
        ArrayList<Alarm> alarmTypes = getAll();
        alarmTypes.add(alarm);
        save(alarmTypes);
    }

    public ArrayList<Alarm> getAll() {
        String json = prefs().getString(key, null);
        // If nothing is stored yet, this yields an empty, mutable list.
        if (json == null) return new ArrayList<Alarm>();

        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        Gson gson = builder.create();
        Type sType = new TypeToken<ArrayList<Alarm>>() {}.getType();
        return gson.fromJson(json, sType);
    }

    /**
     * position and elementIndex must be valid list indices. Otherwise ArrayList throws before
     * anything is saved.
     */
    public void remove(int position) {
        ArrayList<Alarm> alarmTypes = getAll();
        alarmTypes.remove(position);
        save(alarmTypes);
    }

    public void update(int elementIndex, Alarm value) {
        ArrayList<Alarm> alarmTypes = getAll();
        alarmTypes.set(elementIndex, value);
        save(alarmTypes);
    }
}
