/*
 * Checks the launch path from sign-in through the update gate to the main screen, and how
 * RemoteConfig moves from defaults to published values. Values are published through AppHost. Then
 * RemoteConfig.getInstance() followed by idle() lets the fetch and activation finish before
 * UpdateActivity is built, so the gate reads the published latest version. The sign-in tests drive
 * SignInActivity's form against the shown FirebaseAuth.
 */
package io.cynotix.prayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import io.cynotix.prayer.databinding.ActivitySignInBinding;
import io.cynotix.prayer.update.RemoteConfig;
import io.cynotix.prayer.update.UpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInAndUpdateTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Class name of the next activity started from this one; this throws if nothing was started.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signInAlertsOnAnEmptyFieldThenGoesToTheUpdateGate() {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ActivitySignInBinding binding = activity.binding;
        binding.editTextEmail.setText("ann@example.com");
        // Only the email is filled, so the click shows an alert and nobody is signed in.
        binding.buttonSignIn.performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter your email and password!",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        binding.editTextPassword.setText("secret");
        binding.buttonSignIn.performClick();
        // Idling lets the sign-in task's completion run before the started activity is checked.
        idle();
        assertEquals(UpdateActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
        // The display name is the email's local part, the text before '@'.
        assertEquals("ann", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void aSignedInUserGoesStraightOn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret");
        // With a user already signed in, setup alone leads on to UpdateActivity without any click.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(UpdateActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewerVersionShowsTheUpdatePromptThatOpensTheStorePage() throws Exception {
        AppHost.publish(Collections.singletonMap(RemoteConfig.LATEST_VERSION, "2.2"));
        // getInstance starts the fetch and idle completes it, so the activity below sees 2.2 as
        // the latest version.
        RemoteConfig.getInstance(); // an earlier start fetched and activated it
        idle();
        // After recreate() exactly one fragment is attached, so the prompt is not added a second
        // time when the activity is rebuilt.
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().recreate().get();
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        activity.findViewById(R.id.buttonUpdate).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The update button opens the store's details page for the app's package.
        assertEquals("market://details?id=io.cynotix.prayer", store.getDataString());
    }

    @Test
    public void theCurrentVersionGoesOnToTheMainScreen() throws Exception {
        AppHost.publish(Collections.singletonMap(RemoteConfig.LATEST_VERSION, "2.1"));
        RemoteConfig.getInstance();
        idle();
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // With 2.1 published no update is needed, so the gate starts MainActivity and finishes.
        assertEquals(MainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteConfigAnswersDefaultsUntilFetchedValuesAreActivated() throws Exception {
        AppHost.publish(Collections.singletonMap(RemoteConfig.DEFAULT_PRAYER, "Server prayer"));
        RemoteConfig config = RemoteConfig.getInstance();
        // Before idle the fetch is not yet activated, so the getters still return the in-app
        // defaults.
        assertTrue(config.getDefaultPrayer().startsWith("Lord, guide my steps"));
        assertEquals("https://edge.api.brightcove.com/playback/v1", config.getBrightcoveApiUrl());
        idle();
        // After idle the published prayer replaces the default, the video API URL points at a
        // loopback address, and no update is needed.
        assertEquals("Server prayer", config.getDefaultPrayer());
        assertTrue(config.getBrightcoveApiUrl().startsWith("http://127.0.0.1:"));
        assertEquals("", config.getPrivacyPolicyUrl());
        assertFalse(config.updateIsNeeded());
    }
}
