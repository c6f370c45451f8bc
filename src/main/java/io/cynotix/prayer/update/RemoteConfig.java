/*
 * Wraps Firebase Remote Config as a lazily created singleton that serves app settings: the latest
 * published version, the privacy policy URL, the default prayer text and video-service
 * identifiers. getInstance configures the shared Firebase instance once. On every call it also
 * starts a fetch and activates the fetched values if the fetch succeeds. The getters read whatever
 * values are active when they are called, or the bundled defaults. Because the fetch is
 * asynchronous, a getter called right after getInstance sees the values that were active before
 * that fetch finished.
 */
package io.cynotix.prayer.update;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.cynotix.prayer.R;

public class RemoteConfig {

    /**
     * 86400 seconds, so fetched values are reused for up to 24 hours before a new network request
     * is made.
     */
    public static final long FETCH_INTERVAL = 86400L;

    /**
     * Parameter keys looked up in the remote configuration; each getter below reads one of them.
     */
    public static final String LATEST_VERSION = "android_latest_version_number";
    public static final String PRIVACY_POLICY_URL = "privacyPolicyURL";
    public static final String DEFAULT_PRAYER = "default_prayer";

    public static final String BRIGHTCOVE_API_URL = "brightcove_api_url";
    public static final String BRIGHTCOVE_POLICY = "brightcove_policy";
    public static final String BRIGHTCOVE_ACCOUNT = "brightcove_account";
    public static final String BRIGHTCOVE_VIDEO_ID = "brightcove_videoId";
    public static final String BRIGHTCOVE_PLAYLIST_ID = "brightcove_playlistId";
    public static final String VIDEO_ARCHIVE_URL = "videoArchiveURL";


    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static RemoteConfig instance;

    public static RemoteConfig getInstance() {
        // First call only: settings and defaults are applied to the default Firebase instance,
        // which is the same one the constructor stores in mFirebaseRemoteConfig.
        if (instance == null) {
            instance = new RemoteConfig();
            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(FETCH_INTERVAL)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.setDefaultsAsync(R.xml.default_values);
        }

        // Runs on every getInstance call; with the 24 hour interval most calls are answered from
        // cache. Only a successful fetch is activated, so a failed fetch leaves the earlier values
        // in place.
        instance.mFirebaseRemoteConfig.fetch(FETCH_INTERVAL).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    instance.mFirebaseRemoteConfig.activate();
                }
            }
        });
        return instance;
    }

    public RemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    public boolean updateIsNeeded() {
        // The remote latest-version value read as a number, for example 2.2.
        double currentVersionCode = mFirebaseRemoteConfig.getDouble(LATEST_VERSION);

        try {
            // The installed version is fixed at 2.1 here. Only a strictly greater remote value
            // counts: 2.2 returns true, while 2.1 or 2.0 returns false.
            double currentApkVersionNumber = Double.parseDouble("2.1");
            if (currentVersionCode > currentApkVersionNumber) {
                return true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getBrightcoveApiUrl() {
        return mFirebaseRemoteConfig.getString(BRIGHTCOVE_API_URL);
    }

    public String getBrightcovePolicy() {
        return mFirebaseRemoteConfig.getString(BRIGHTCOVE_POLICY);
    }

    public String getBrightcoveAccount() {
        return mFirebaseRemoteConfig.getString(BRIGHTCOVE_ACCOUNT);
    }

    public String getBrightcoveVideoId() {
        return mFirebaseRemoteConfig.getString(BRIGHTCOVE_VIDEO_ID);
    }

    public String getBrightcovePlaylistId() {
        return mFirebaseRemoteConfig.getString(BRIGHTCOVE_PLAYLIST_ID);
    }

    public String getVideoArchiveUrl() {
        return mFirebaseRemoteConfig.getString(VIDEO_ARCHIVE_URL);
    }

    public String getPrivacyPolicyUrl() {
        return mFirebaseRemoteConfig.getString(PRIVACY_POLICY_URL);
    }

    public String getDefaultPrayer() {
        return mFirebaseRemoteConfig.getString(DEFAULT_PRAYER);
    }

}
