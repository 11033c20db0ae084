/*
 * Loads mantra groups from the bundled mantra.json asset and looks mantras up by slug. loadGroups
 * reads and parses the whole asset on every call, and getAllItems flattens the groups into one
 * list. The lookups scan that list, so each lookup re-reads the file, and a miss that falls back
 * to the default reads it twice.
 */
package app.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Mantra;
import model.MantraType;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;

public class MantraRepository {

    private Context context;

    public MantraRepository(Context context) {
        this.context = context;

    }

    private String readAsset(String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled with a single read; the bytes are
            // then decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any IOException prints its stack trace and gives null instead of text.
            return null;
        }
        return json;
    }

    public ArrayList<Mantra> getAllItems() {
        ArrayList<Mantra> mantras = new ArrayList<Mantra>();

        ArrayList<MantraType> types = loadGroups();

        for(MantraType type: types) {
            // Groups with a null or empty mantra array are skipped, so they add nothing.
            if (type.getMantras() != null && type.getMantras().length > 0) {
                mantras.addAll(Arrays.asList(type.getMantras()));
            }
        }

        return mantras;
    }

    public Mantra findByName(String key) {
        // Falls back to the mantra with slug "om" when key is not found.
        return findOrDefault(key, "om");
    }

    /**
     * Matches by exact slug. With a null defaultKey a miss returns null. Otherwise the default is
     * looked up once, and a missing default also gives null.
     */
    public Mantra findOrDefault(String key, String defaultKey) {
        ArrayList<Mantra> mantras = getAllItems();
        for(Mantra mantra: mantras) {
            if (mantra.getSlug().equals(key)) {
                return mantra;
            }
        }

        // Passing null as the default for the retry ends the recursion after one extra lookup.
        return defaultKey == null ? null : findOrDefault(defaultKey, null);
    }

    public ArrayList<MantraType> loadGroups() {
        ArrayList<MantraType> mantraTypes = new ArrayList<MantraType>();
        try {
            // Parsed first with org.json, which throws JSONException on malformed text; in that
            // case the empty list built above is returned.
            JSONArray json = new JSONArray(readAsset("mantra.json"));


            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            Type listType = new TypeToken<List<MantraType>>(){}.getType();
            mantraTypes = gson.fromJson(json.toString(), listType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mantraTypes;
    }
}
