/*
 * Shows one video's details and lets the user stream it, download its MP4 for offline play, or
 * delete the downloaded copy. The video comes from the ARG_VIDEO argument. Its reference id names
 * both the local file in the app's external files directory and the key in the "VideoDownloadID"
 * preferences, which hold the DownloadManager id of its last download (0 means none).
 * getMediaStat, and the completion receiver active between onResume and onPause, query that id's
 * status and set the Download and Delete buttons to match.
 */
package io.cynotix.prayer.videos;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.squareup.picasso.Picasso;

import io.cynotix.prayer.R;
import io.cynotix.prayer.Utils.Utilities;
import io.cynotix.prayer.Utils.Video;
import io.cynotix.prayer.databinding.FragmentVideoDetailsBinding;

import java.io.File;

public class VideoDetailsFragment extends Fragment {

    /**
     * Argument key. The fragment has to be created with a Video stored under it, because
     * onCreateView uses mVideo without checking for null.
     */
    public static final String ARG_VIDEO = "ARG_VIDEO";

    FragmentVideoDetailsBinding binding;
    public Video mVideo;
    NavController navController;

    /**
     * Set by getMediaStat, downloadMedia or playMedia; the completion receiver runs its status
     * query through this field.
     */
    DownloadManager downloadManager;
    BroadcastReceiver onVideoDownloadComplete;
    /**
     * DownloadManager id of this video's download, as last read from or written to preferences; 0
     * means no download is recorded.
     */
    private long downloadID;

    public VideoDetailsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast requires the Video to have been stored as a Serializable in the arguments
            // Bundle.
            mVideo = (Video) getArguments().getSerializable(ARG_VIDEO);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentVideoDetailsBinding.inflate(inflater, container, false);

        binding.textViewTitle.setText(mVideo.getTitle());
        binding.textViewDateTime.setText(mVideo.getAirDateTime());
        binding.textViewSummary.setText(mVideo.getDescription());

        // With no image, the layout's own image stays. With one, the large_video_img placeholder
        // shows until Picasso finishes loading.
        if (mVideo.getBestImage() != null) {
            Picasso.get().load(
                    String.valueOf(mVideo.getBestImage()))
                    .placeholder(R.drawable.large_video_img)
                    .into(binding.imageViewIcon);
        }

        // Called here because it writes to the buttons in binding, which exists only after the
        // inflation above.
        getMediaStat();

        binding.buttonPlayMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMedia();
            }
        });

        binding.imageViewPlayMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMedia();
            }
        });

        binding.textViewOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A video without an offer link shows a short toast instead of opening a
                    // custom tab.
                    if (mVideo.getOfferLink() != null) {
                        Utilities.openUrlInCustomTabs(activity, mVideo.getOfferLink());
                    } else {
                        Toast.makeText(activity, "No offers associated video.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        binding.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMedia();
            }
        });

        binding.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadMedia();
            }
        });


        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must sit inside a navigation host. playMedia navigates through this
        // controller, so it is set before any play button can be tapped.
        navController = Navigation.findNavController(binding.getRoot());

    }

    /**
     * Maps the stored download to button states. Download enabled means a download can be started;
     * Download disabled means a download is active or there is no MP4 URL; Delete shown means the
     * downloaded file is present. Example: stored id 42 with status RUNNING gives a visible but
     * disabled Download button and a hidden Delete button. Status SUCCESSFUL with the file present
     * hides Download and shows Delete.
     */
    public void getMediaStat() {
        // Without an MP4 URL nothing can be downloaded, so the final else shows Download disabled.
        if (mVideo.getDownloadMp4Url() != null) {
            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            SharedPreferences pref = getActivity().getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE);
            // A missing key reads as 0, which is treated as no download.
            downloadID = pref.getLong(mVideo.getReferenceId(), 0);

            // Same destination path that downloadMedia uses; a SUCCESSFUL status is not enough,
            // because the file must also still exist here.
            File file = new File(getActivity().getExternalFilesDir(null), mVideo.getReferenceId());

            if (downloadID > 0) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);

                Cursor cursor = downloadManager.query(query);
                // An empty cursor means DownloadManager has no record for this id, which is
                // handled in the else branch below.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_FAILED: {
                            // File download is failed
                            binding.buttonDownload.setVisibility(View.VISIBLE);
                            binding.buttonDownload.setEnabled(true);
                            binding.buttonDelete.setVisibility(View.INVISIBLE);
                            break;
                        }
                        // Paused, pending and running downloads all disable Download, so a second
                        // copy cannot be queued while this one is still active.
                        case DownloadManager.STATUS_PAUSED: {
                            // File is paused
                            binding.buttonDownload.setVisibility(View.VISIBLE);
                            binding.buttonDownload.setEnabled(false);
                            binding.buttonDelete.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case DownloadManager.STATUS_PENDING: {
                            // File is pending
                            binding.buttonDownload.setVisibility(View.VISIBLE);
                            binding.buttonDownload.setEnabled(false);
                            binding.buttonDelete.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case DownloadManager.STATUS_RUNNING: {
                            // File is running
                            binding.buttonDownload.setVisibility(View.VISIBLE);
                            binding.buttonDownload.setEnabled(false);
                            binding.buttonDelete.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            // The file can be missing after a successful download, for example
                            // after deleteMedia removed it, so in that case Download is offered
                            // again.
                            if (file.exists()) {
                                Toast.makeText(getActivity(), "Download Completed", Toast.LENGTH_SHORT).show();
                                binding.buttonDownload.setVisibility(View.INVISIBLE);
                                binding.buttonDownload.setEnabled(false);
                                binding.buttonDelete.setVisibility(View.VISIBLE);
                            } else {
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(true);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                            }
                            break;
                        }
                        // Any other status value re-enables Download and hides Delete.
                        default: {
                            binding.buttonDownload.setVisibility(View.VISIBLE);
                            binding.buttonDownload.setEnabled(true);
                            binding.buttonDelete.setVisibility(View.INVISIBLE);
                            break;
                        }
                    }

                } else {
                    // Storing 0 makes later calls skip the query and treat the video as not
                    // downloaded. commit writes synchronously before the buttons are reset.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong(mVideo.getReferenceId(), 0);
                    editor.commit();

                    binding.buttonDownload.setVisibility(View.VISIBLE);
                    binding.buttonDownload.setEnabled(true);
                    binding.buttonDelete.setVisibility(View.INVISIBLE);
                }
                // Closed after either branch has read from it.
                cursor.close();
            } else {
                binding.buttonDownload.setVisibility(View.VISIBLE);
                binding.buttonDownload.setEnabled(true);
                binding.buttonDelete.setVisibility(View.INVISIBLE);
            }
        } else {
            binding.buttonDownload.setVisibility(View.VISIBLE);
            binding.buttonDownload.setEnabled(false);
            binding.buttonDelete.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Removes the local file, restores the Download button, hides Delete, and stores 0 so
     * getMediaStat, playMedia and the receiver treat the video as not downloaded.
     */
    public void deleteMedia() {
        File file = new File(getActivity().getExternalFilesDir(null), mVideo.getReferenceId());
        // The boolean result is not checked; if the file is already gone, the end state is the
        // same.
        file.delete();

        binding.buttonDownload.setVisibility(View.VISIBLE);
        binding.buttonDownload.setEnabled(true);
        binding.buttonDelete.setVisibility(View.INVISIBLE);

        SharedPreferences pref = getActivity().getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(mVideo.getReferenceId(), 0);
        editor.commit();

        // Matches getMediaStat: with no MP4 URL, the Download button enabled above is disabled
        // again.
        if (mVideo.getDownloadMp4Url() == null) {
            binding.buttonDownload.setVisibility(View.VISIBLE);
            binding.buttonDownload.setEnabled(false);
            binding.buttonDelete.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Queues the MP4 into the same file path that getMediaStat, playMedia and deleteMedia check,
     * then stores the returned id under the reference id. Does nothing when the video has no MP4
     * URL.
     */
    public void downloadMedia() {
        if (mVideo.getDownloadMp4Url() != null) {
            File file = new File(getActivity().getExternalFilesDir(null), mVideo.getReferenceId());

            // The title and description appear in the system notification while the download runs;
            // metered and roaming networks are both allowed.
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(mVideo.getDownloadMp4Url()))
                    .setTitle(mVideo.getTitle())
                    .setDescription("Downloading..")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(file))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true);

            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

            // Clears any earlier copy at the destination before the new download is queued.
            if (file.exists()) {
                file.delete();
            }

            this.downloadID = downloadManager.enqueue(r);
            // Disabled at once so a second tap cannot queue another download before a status check
            // or the completion broadcast updates the buttons.
            binding.buttonDownload.setEnabled(false);

            SharedPreferences pref = getActivity().getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Saved so the status can still be found after leaving the screen; a later enqueue
            // overwrites the earlier id.
            editor.putLong(mVideo.getReferenceId(), downloadID);
            editor.commit();
        }
    }

    /**
     * Chooses between local playback and streaming. Only a stored id whose status is SUCCESSFUL
     * and whose file still exists passes "fileURI" as a file URI string. Every other case passes
     * "videoId" so the player streams: id 0, no cursor row, any other status, or a missing file.
     * Example: id 42 with status RUNNING falls to default and navigates with the video id.
     */
    public void playMedia() {
        File file = new File(getActivity().getExternalFilesDir(null), mVideo.getReferenceId());
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        SharedPreferences pref = getActivity().getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE);
        downloadID = pref.getLong(mVideo.getReferenceId(), 0);

        if (downloadID > 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);

            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        if (file.exists()) {
                            Uri fileURI = Uri.fromFile(file);
                            Bundle args = new Bundle();
                            args.putString("fileURI", fileURI.toString());
                            navController.navigate(R.id.action_videoDetailsFragment_to_nav_video_player, args);
                        } else {
                            Bundle args = new Bundle();
                            args.putString("videoId", mVideo.getId());
                            navController.navigate(R.id.action_videoDetailsFragment_to_nav_video_player, args);
                        }

                        break;
                    }
                    // This is the last case, so it needs no break.
                    default: {
                        Bundle args = new Bundle();
                        args.putString("videoId", mVideo.getId());
                        navController.navigate(R.id.action_videoDetailsFragment_to_nav_video_player, args);
                    }
                }
            } else {
                Bundle args = new Bundle();
                args.putString("videoId", mVideo.getId());
                navController.navigate(R.id.action_videoDetailsFragment_to_nav_video_player, args);
            }
            cursor.close();
        } else {
            Bundle args = new Bundle();
            args.putString("videoId", mVideo.getId());
            navController.navigate(R.id.action_videoDetailsFragment_to_nav_video_player, args);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is created on each resume and paired with the unregister in onPause.
        onVideoDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //Fetching the download id received with the broadcast
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                SharedPreferences pref = getActivity().getSharedPreferences("VideoDownloadID", Context.MODE_PRIVATE);
                // Rereads preferences instead of trusting the field, so a download started on an
                // earlier visit to this screen is still matched.
                downloadID = pref.getLong(mVideo.getReferenceId(), 0);

                File file = new File(getActivity().getExternalFilesDir(null), mVideo.getReferenceId());
                //Checking if the received broadcast is for our enqueued download by matching download id
                if (downloadID == id) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadID);

                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        // Same status-to-button mapping as in getMediaStat.
                        switch (status) {
                            case DownloadManager.STATUS_FAILED: {
                                // File download is failed
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(true);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case DownloadManager.STATUS_PAUSED: {
                                // File is paused
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(false);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case DownloadManager.STATUS_PENDING: {
                                // File is pending
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(false);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case DownloadManager.STATUS_RUNNING: {
                                // File is running
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(false);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                                break;
                            }
                            case DownloadManager.STATUS_SUCCESSFUL: {
                                if (file.exists()) {
                                    Toast.makeText(getActivity(), "Download Completed", Toast.LENGTH_SHORT).show();
                                    binding.buttonDownload.setVisibility(View.INVISIBLE);
                                    binding.buttonDownload.setEnabled(false);
                                    binding.buttonDelete.setVisibility(View.VISIBLE);
                                } else {
                                    binding.buttonDownload.setVisibility(View.VISIBLE);
                                    binding.buttonDownload.setEnabled(true);
                                    binding.buttonDelete.setVisibility(View.INVISIBLE);
                                }
                                break;
                            }
                            default: {
                                binding.buttonDownload.setVisibility(View.VISIBLE);
                                binding.buttonDownload.setEnabled(true);
                                binding.buttonDelete.setVisibility(View.INVISIBLE);
                                break;
                            }
                        }
                    } else {
                        // No record for this id, so it is reset to 0 as in getMediaStat and
                        // Download is offered again.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong(mVideo.getReferenceId(), 0);
                        editor.commit();

                        binding.buttonDownload.setVisibility(View.VISIBLE);
                        binding.buttonDownload.setEnabled(true);
                        binding.buttonDelete.setVisibility(View.INVISIBLE);
                    }
                    cursor.close();
                }
            }
        };

        // Registered only while the fragment is resumed. ACTION_DOWNLOAD_COMPLETE arrives for the
        // app's other downloads too, so the id comparison above filters them out.
        getActivity().registerReceiver(onVideoDownloadComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the receiver registered in the matching onResume, so completion broadcasts stop
        // touching this fragment's views once it is paused.
        if (onVideoDownloadComplete != null) {
            getActivity().unregisterReceiver(onVideoDownloadComplete);
        }
    }
}
