package io.cynotix.prayer;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.PicassoProvider;

import io.cynotix.prayer.update.RemoteConfig;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import playbackapi.PlaybackApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does for the app and Robolectric does not: the manifest's two content
 * providers, a fresh FirebaseApp (and so fresh stand-in stores), and the Remote Config server values
 * that point the Playback API at its stand-in. Used by the tests and the start.
 */
public final class AppHost {
    /**
     * One server for the whole test run. It starts on first use and every later start reuses it.
     */
    private static PlaybackApiServer playbackApi;

    private AppHost() {
    }

    public static PlaybackApiServer start() throws Exception {
        // Drops FirebaseApp instances left by an earlier test. It must come before the init
        // provider below, which then creates a new default app.
        FirebaseApp.clearInstancesForTest();
        // The authorities carry the app id prefix, as the manifest declares them. Picasso.get and
        // the Firebase instances depend on these providers having run.
        Robolectric.setupContentProvider(PicassoProvider.class, "io.cynotix.prayer.com.squareup.picasso");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "io.cynotix.prayer.firebaseinitprovider");
        // Resets RemoteConfig.instance so that nothing from an earlier test carries over.
        RemoteConfig.instance = null;
        if (playbackApi == null) {
            playbackApi = PlaybackApiServer.start();
        }
        // An empty map publishes only the four Playback API settings.
        publish(new HashMap<String, String>());
        return playbackApi;
    }

    /** Publishes the Playback API settings plus these values on the Remote Config stand-in server. */
    public static void publish(Map<String, String> values) throws Exception {
        // values is added last, so a test can override any of the four settings.
        Map<String, String> all = new HashMap<>();
        all.put(RemoteConfig.BRIGHTCOVE_API_URL, playbackApi.baseUrl());
        all.put(RemoteConfig.BRIGHTCOVE_ACCOUNT, playbackApi.account());
        all.put(RemoteConfig.BRIGHTCOVE_POLICY, playbackApi.policyKey());
        all.put(RemoteConfig.BRIGHTCOVE_PLAYLIST_ID, playbackApi.playlistId());
        all.putAll(values);
        FirebaseRemoteConfig.setServerValues(all);
    }

    /** Runs the main looper until the condition holds, for work that comes back from another thread. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 seconds. The looper is idled before each check so that
        // callbacks posted from other threads run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The rows a RecyclerView shows once laid out. */
    public static List<View> rows(RecyclerView recyclerView) {
        // Runs pending main-thread work so the adapter holds the latest data before layout.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480 by 4000 pixel size. Rows that start below 4000 pixels are not laid out and
        // so are not returned.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            rows.add(recyclerView.getChildAt(i));
        }
        return rows;
    }

    /** The texts a view tree shows, in order; an empty field shows its hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is invisible or gone adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A TextView with empty text gives its hint; if the hint is empty as well, nothing is
            // added.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
