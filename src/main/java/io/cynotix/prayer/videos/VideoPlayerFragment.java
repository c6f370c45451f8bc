/*
 * Sets up a VideoView with standard playback controls and then picks a source from the arguments:
 * fileURI wins over videoId, and with neither of them nothing plays. A videoId is resolved to its
 * MP4 url on a background thread. The result is posted back to the main thread, where a null
 * binding means the view is gone and the result is dropped.
 */
package io.cynotix.prayer.videos;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import io.cynotix.prayer.Utils.Video;
import io.cynotix.prayer.databinding.FragmentVideoPlayerBinding;
import io.cynotix.prayer.update.RemoteConfig;

import org.json.JSONException;

import java.io.IOException;

/**
 * Plays a downloaded file ("fileURI"), or looks a video up by "videoId" through the Playback API and
 * plays its MP4 source.
 */
public class VideoPlayerFragment extends Fragment {

    /**
     * Null between onDestroyView and the next onCreateView; the background result checks it before
     * touching views.
     */
    FragmentVideoPlayerBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentVideoPlayerBinding.inflate(inflater, container, false);
        MediaController mediaController = new MediaController(getContext());
        // Anchoring to the video view places the playback controls over it.
        mediaController.setAnchorView(binding.videoView);
        binding.videoView.setMediaController(mediaController);

        Bundle args = getArguments();
        if (args != null && args.getString("fileURI") != null) {
            play(args.getString("fileURI"));
        } else if (args != null && args.getString("videoId") != null) {
            loadVideo(args.getString("videoId"));
        }
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a result arriving after the view is destroyed returns early, and so the
        // fragment does not hold on to dead views.
        binding = null;
    }

    private void play(String uri) {
        binding.videoView.setVideoURI(Uri.parse(uri));
        binding.videoView.start();
    }

    private void loadVideo(final String videoId) {
        // Read on the main thread before the worker starts; requireActivity throws if the fragment
        // is not attached at this point.
        final RemoteConfig config = RemoteConfig.getInstance();
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mp4 = null;
                try {
                    // A network error, an answer other than 200, bad JSON or a video without an
                    // MP4 source all leave mp4 null, which leads to the toast.
                    mp4 = new Video(PlaybackApi.get(config, "/videos/" + videoId)).getDownloadMp4Url();
                } catch (IOException | JSONException e) {
                    Log.d("demo", "loadVideo: " + e.getMessage());
                }
                // A final copy is needed because the anonymous Runnable can only capture final
                // locals.
                final String source = mp4;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view was destroyed while the lookup ran.
                        if (binding == null) {
                            return;
                        }
                        if (source != null) {
                            play(source);
                        } else {
                            Toast.makeText(activity, "This video can't be played.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
