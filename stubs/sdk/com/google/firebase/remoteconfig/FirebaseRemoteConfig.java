// Stand-in for Firebase Remote Config (a server that no reachable registry serves). The server's
// published values live in this process and are set with setServerValues(), by a run or a test.
// fetch() copies them, activate() makes the fetched values active, and the getters answer the active
// value, else the default from setDefaultsAsync's XML file, else "" or 0.0. One instance for the current FirebaseApp,
// whose application context reads the defaults file.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseApp instanceApp;
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> SERVER_VALUES = new HashMap<>();

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instanceApp = app;
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Publishes these values, and only these, on the stand-in server. */
    public static void setServerValues(Map<String, String> values) {
        synchronized (SERVER_VALUES) {
            SERVER_VALUES.clear();
            SERVER_VALUES.putAll(values);
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are not kept; Firebase applies their fetch timeout and minimum fetch
        // interval.
        return Tasks.forResult(null);
    }

    /** Reads a defaults file of entry elements, each with a key and a value. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    read.put(key, value == null ? "" : value);
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (SERVER_VALUES) {
            // The interval is ignored and every call copies the server's values; Firebase skips a
            // fetch younger than the interval and keeps its cached values.
            Map<String, String> copy = new HashMap<>(SERVER_VALUES);
            synchronized (this) {
                fetched = copy;
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    /** The active value as a number, else the default's, else 0.0. */
    public synchronized double getDouble(String key) {
        for (Map<String, String> source : new Map[]{active, defaults}) {
            try {
                if (source.containsKey(key)) {
                    return Double.parseDouble(source.get(key).trim());
                }
            } catch (NumberFormatException e) {
                // not a number: the next source answers
            }
        }
        return 0.0;
    }
}
