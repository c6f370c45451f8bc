/*
 * Drives MainActivity's videos tab, checking the playlist, the details screen and its offer link,
 * playback, and download and delete through DownloadManager. Each test first calls
 * RemoteConfig.getInstance() and idles so fetched values are active before MainActivity is built.
 * openVideos sets the fields main and navController, which text, click and playing then read. The
 * list, player and failure message appear asynchronously, so the tests wait through
 * AppHost.idleUntil instead of a single idle.
 */
package io.cynotix.prayer;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import io.cynotix.prayer.update.RemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    /**
     * Expected source of the first video: streamed when nothing is downloaded, and the URI of its
     * download request.
     */
    private static final String MP4_1080P = "https://media.example.com/mp4/sunday-2021-03-07-1080p.mp4";

    private MainActivity main;
    /**
     * Controller of the nav host fragment, used to check destinations and to go back with
     * popBackStack.
     */
    private NavController navController;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the videos tab, with the Remote Config values fetched and activated as at start. */
    private List<View> openVideos() throws Exception {
        // Starts the config fetch; the idle that follows activates it before the activity is
        // built.
        RemoteConfig.getInstance();
        idle();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        navController = Navigation.findNavController(main, R.id.nav_host_fragment);
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_videos);
        // The playlist loads asynchronously, so the looper is idled until the recycler shows its
        // three rows.
        AppHost.idleUntil(() -> AppHost.rows(main.findViewById(R.id.videosRecyclerView)).size() == 3);
        return AppHost.rows(main.findViewById(R.id.videosRecyclerView));
    }

    /**
     * Reads the text of the first view in main with this id, whichever fragment is showing.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so navigation or download work queued by it has run.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private String playing() throws Exception {
        VideoView videoView = main.findViewById(R.id.videoView);
        // The player gets its URI only after navigation settles, so this waits until one is set.
        AppHost.idleUntil(() -> shadowOf(videoView).getVideoURIString() != null);
        return shadowOf(videoView).getVideoURIString();
    }

    @Test
    public void theListShowsThePlaylistAndATapOpensTheVideosDetailsAndOffer() throws Exception {
        List<View> rows = openVideos();
        assertEquals("[Walking in Faith, The Lord's Prayer, Live Worship]", "[" + String.join(", ",
                ((TextView) rows.get(0).findViewById(R.id.textViewTitle)).getText(),
                ((TextView) rows.get(1).findViewById(R.id.textViewTitle)).getText(),
                ((TextView) rows.get(2).findViewById(R.id.textViewTitle)).getText()) + "]");
        rows.get(0).performClick();
        idle();
        // A tap on a row opens the details destination with that video's title, date and summary.
        assertEquals(R.id.videoDetailsFragment, navController.getCurrentDestination().getId());
        assertEquals("Walking in Faith", text(R.id.textViewTitle));
        assertTrue(text(R.id.textViewDateTime).contains("2021"));
        assertEquals("A message on trusting God in uncertain seasons, with a closing prayer.", text(R.id.textViewSummary));
        click(R.id.textViewOffer);
        Intent offer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("https://offers.example.com/study-guide", offer.getDataString());
        // The custom-tabs session extra shows the offer opens as a custom tab, not a plain browser
        // intent.
        assertTrue(offer.hasExtra("android.support.customtabs.extra.SESSION"));

        navController.popBackStack();
        idle();
        // The list is rebuilt after going back, so the rows are looked up again before the second
        // video is tapped.
        AppHost.rows(main.findViewById(R.id.videosRecyclerView)).get(1).performClick();
        idle();
        assertEquals("Praying the words Jesus taught.", text(R.id.textViewSummary));
        click(R.id.textViewOffer);
        // The second video has no offer, so the tap shows a toast instead of starting an activity.
        assertEquals("No offers associated video.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadPlayAndDeleteGoThroughDownloadManagerAndThePlayer() throws Exception {
        openVideos().get(0).performClick();
        idle();
        click(R.id.buttonPlayMedia);
        assertEquals(R.id.nav_video_player, navController.getCurrentDestination().getId());
        // With nothing downloaded, play streams the remote source.
        assertEquals(MP4_1080P, playing());
        navController.popBackStack();
        idle();

        DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, Android from 1 (and the app takes 0 as none).
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://media.example.com/other.mp4")));
        // The click enqueues a request and disables the button while the download is pending.
        click(R.id.buttonDownload);
        assertFalse(main.findViewById(R.id.buttonDownload).isEnabled());
        // The app keeps the download id in the "VideoDownloadID" preferences under the video's id.
        long id = main.getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE).getLong("sunday-2021-03-07", 0);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        // The request's destination is a file named by the video id in the external files
        // directory.
        File file = new File(main.getExternalFilesDir(null), "sunday-2021-03-07");
        assertEquals(Uri.parse(MP4_1080P), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(file), shadowOf(request).getDestination());

        // Marking the request successful and creating the file lets the completion broadcast find
        // a finished download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(file.createNewFile());
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // After completion, delete is shown and download is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDelete).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.buttonDownload).getVisibility());

        click(R.id.buttonPlayMedia);
        // Once downloaded, play uses the local file URI instead of the stream.
        assertEquals(Uri.fromFile(file).toString(), playing());
        navController.popBackStack();
        idle();

        click(R.id.buttonDelete);
        // Delete removes the file and brings back an enabled download button.
        assertFalse(file.exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonDownload).getVisibility());
        assertTrue(main.findViewById(R.id.buttonDownload).isEnabled());
    }

    @Test
    public void aWrongPolicyKeyShowsTheListsFailureMessage() throws Exception {
        // A wrong policy key makes the playlist request fail.
        AppHost.publish(Collections.singletonMap(RemoteConfig.BRIGHTCOVE_POLICY, "wrong-key"));
        RemoteConfig.getInstance();
        idle();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_videos);
        // The failure message shows asynchronously, so the test waits until its view is visible.
        AppHost.idleUntil(() -> main.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE);
        assertEquals("Videos could not be loaded.", text(R.id.textViewMessage));
    }
}
