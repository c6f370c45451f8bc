/*
 * Builds a list backed by videoArrayList and an adapter, then starts loadPlaylist from
 * onCreateView, so each new view fetches the playlist again. The worker thread fetches the
 * playlist and converts each JSON object into a Video. It then hands the list, or null on failure,
 * to showVideos on the main thread, which either replaces the list contents or shows the error
 * message. Row taps read the holder's current Video and navigate with it in a bundle through
 * navController, which is set in onViewCreated.
 */
package io.cynotix.prayer.videos;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import io.cynotix.prayer.R;
import io.cynotix.prayer.Utils.Video;
import io.cynotix.prayer.databinding.FragmentVideosBinding;
import io.cynotix.prayer.databinding.VideoListItemBinding;
import io.cynotix.prayer.update.RemoteConfig;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the videos of the Remote Config playlist, loaded from the Playback API off the main thread.
 * A tap opens the video's details.
 */
public class VideosFragment extends Fragment {

    private FragmentVideosBinding binding;
    /**
     * Shared by the fragment and the adapter, and changed only in showVideos on the main thread.
     * Because it is a field, it outlives a destroyed view: on return the new adapter shows the old
     * rows until the reload replaces them.
     */
    private final ArrayList<Video> videoArrayList = new ArrayList<>();
    private VideosAdapter mAdapter;
    /**
     * Read by the row click listeners; set in onViewCreated.
     */
    NavController navController;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentVideosBinding.inflate(inflater, container, false);
        binding.videosRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new VideosAdapter();
        binding.videosRecyclerView.setAdapter(mAdapter);
        // Runs on every view creation, including the return from the details screen.
        loadPlaylist();
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navController = Navigation.findNavController(binding.getRoot());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // showVideos checks for null, so a load that finishes after this returns without touching
        // views.
        binding = null;
    }

    private void loadPlaylist() {
        final RemoteConfig config = RemoteConfig.getInstance();
        // Captured before the thread starts, since requireActivity throws if the fragment is not
        // attached and the fragment may be detached by the time the worker finishes.
        final FragmentActivity activity = requireActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Video> loaded = null;
                try {
                    // A playlist answer without a "videos" array throws JSONException, which is
                    // handled like a network failure.
                    JSONArray videos = PlaybackApi.get(config, "/playlists/" + config.getBrightcovePlaylistId())
                            .getJSONArray("videos");
                    // Assigned only after the playlist answer has arrived, so a network, HTTP or
                    // missing-array failure leaves it null.
                    loaded = new ArrayList<>();
                    for (int i = 0; i < videos.length(); i++) {
                        loaded.add(new Video(videos.getJSONObject(i)));
                    }
                } catch (IOException | JSONException e) {
                    Log.d("demo", "loadPlaylist: " + e.getMessage());
                }
                // A final copy is needed for capture by the inner Runnable.
                final List<Video> result = loaded;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showVideos(result);
                    }
                });
            }
        }).start();
    }

    /** null means the load failed: the message shows instead of the list. */
    private void showVideos(List<Video> loaded) {
        if (binding == null) {
            return;
        }
        if (loaded == null) {
            // On failure the message replaces the list.
            binding.textViewMessage.setVisibility(View.VISIBLE);
            binding.videosRecyclerView.setVisibility(View.GONE);
            return;
        }
        // Replaces the whole contents, and notifyDataSetChanged rebinds every row.
        videoArrayList.clear();
        videoArrayList.addAll(loaded);
        mAdapter.notifyDataSetChanged();
    }

    public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.VideoViewHolder> {

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            /**
             * Updated on every bind, because holders are recycled; the click listener set once in
             * the constructor reads it at tap time, so it sends the video currently shown.
             */
            Video video;
            VideoListItemBinding holderBinding;

            public VideoViewHolder(VideoListItemBinding holderBinding) {
                super(holderBinding.getRoot());
                this.holderBinding = holderBinding;
                holderBinding.getRoot().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(VideoDetailsFragment.ARG_VIDEO, video);
                        navController.navigate(R.id.action_nav_videos_to_videoDetailsFragment, bundle);
                    }
                });
            }

            public void setupData(Video video) {
                this.video = video;
                holderBinding.textViewTitle.setText(video.getTitle());
                holderBinding.textViewDateTime.setText(video.getAirDateTime());
                // Reset first so the row starts from the default picture, which stays when the
                // video has no image and serves as the placeholder while Picasso loads.
                holderBinding.imageViewThumbnail.setImageResource(R.drawable.large_video_img);
                if (video.getBestImage() != null) {
                    // String.valueOf gives the URI's string form.
                    Picasso.get().load(String.valueOf(video.getBestImage()))
                            .placeholder(R.drawable.large_video_img)
                            .into(holderBinding.imageViewThumbnail);
                }
            }
        }

        @NonNull
        @Override
        public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToParent is false because RecyclerView attaches the row itself.
            return new VideoViewHolder(
                    VideoListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
            // The position indexes the shared list directly.
            holder.setupData(videoArrayList.get(position));
        }

        @Override
        public int getItemCount() {
            return videoArrayList.size();
        }
    }
}
