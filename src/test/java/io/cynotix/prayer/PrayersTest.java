/*
 * Robolectric tests that drive the real activities against the Firebase instances AppHost
 * prepares, checking both what the screens show and what is stored. Each test starts with
 * AppHost.start and a sign-in as ann, seeds documents through addPrayer and launches MainActivity.
 * After each action the test runs idle() so snapshot listeners and navigation settle. The read
 * helpers register a snapshot listener, idle once and remove it, so they return what the listener
 * saw by then: null or an empty list if nothing was delivered.
 */
package io.cynotix.prayer;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import io.cynotix.prayer.Utils.Prayer;
import io.cynotix.prayer.prayer.CreatePrayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrayersTest {
    private FirebaseFirestore db;
    private String me;

    @Before
    public void setUp() throws Exception {
        // Resets FirebaseApp, the content providers and the RemoteConfig singleton, so each test
        // starts with empty stores.
        AppHost.start();
        // The returned task is not awaited: the next line reads the current user straight away.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret");
        // This uid serves both as the owner id and as the prayedForBy key for "me".
        me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db = FirebaseFirestore.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Field names match Prayer's fields so toObject fills them, and the document id equals
     * prayerId. prayedBy becomes a map of uid to true, and createdAt is given in millis so the
     * tests control the order.
     */
    private void addPrayer(String id, String text, String userId, long createdAt, String... prayedBy) {
        Map<String, Object> data = new HashMap<>();
        data.put("prayer", text);
        data.put("userName", "name of " + userId);
        data.put("userId", userId);
        data.put("prayerId", id);
        data.put("status", "created");
        Map<String, Object> by = new HashMap<>();
        for (String uid : prayedBy) {
            by.put(uid, true);
        }
        data.put("prayedForBy", by);
        data.put("createdAt", new Date(createdAt));
        // The write is not awaited; a later idle lets the listeners see it.
        db.collection("prayers").document(id).set(data);
    }

    private static DocumentSnapshot read(DocumentReference document) {
        DocumentSnapshot[] snapshot = new DocumentSnapshot[1];
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        ListenerRegistration registration = document.addSnapshotListener((value, e) -> snapshot[0] = value);
        idle();
        // After removal, snapshot[0] stays null if no event arrived during idle.
        registration.remove();
        return snapshot[0];
    }

    private static List<QueryDocumentSnapshot> read(Query query) {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        ListenerRegistration registration = query.addSnapshotListener((value, e) -> {
            found.clear();
            // Cleared on each event so found holds only the latest snapshot's documents.
            value.forEach(found::add);
        });
        idle();
        registration.remove();
        return found;
    }

    private Prayer prayer(String id) {
        // Maps the document through Prayer, the same way the app reads it.
        return read(db.collection("prayers").document(id)).toObject(Prayer.class);
    }

    private static MainActivity launchMain() {
        // setup() runs the activity through create, start, resume and becoming visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static List<View> rows(MainActivity main) {
        // AppHost.rows lays the list out so its rows exist as children.
        return AppHost.rows((RecyclerView) main.findViewById(R.id.prayersRecyclerView));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int drawableOf(View parent, int id) {
        // The shadow reports the resource the drawable was made from, so tests can tell which icon
        // was chosen.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int destination(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theWallListsTheNewestPrayersLiveAndSkipsAMalformedOne() {
        addPrayer("older", "Older prayer", "bob", 1000);
        addPrayer("newer", "Newer prayer", me, 2000);
        // The malformed document has a number as its prayer and the newest time (3000), so it
        // would be the first row if shown; only two rows proves it is skipped.
        Map<String, Object> malformed = new HashMap<>();
        malformed.put("prayer", 42L);
        malformed.put("createdAt", new Date(3000));
        db.collection("prayers").document("malformed").set(malformed);
        MainActivity main = launchMain();

        List<View> rows = rows(main);
        assertEquals(2, rows.size());
        assertEquals("Newer prayer", text(rows.get(0), R.id.textViewSummary));
        assertEquals("Older prayer", text(rows.get(1), R.id.textViewSummary));
        assertEquals("name of bob", text(rows.get(1), R.id.textViewName));

        // Added after launch at 4000, it must come first without a relaunch, which shows the wall
        // is live and ordered newest first.
        addPrayer("newest", "Newest prayer", "bob", 4000);
        assertEquals("Newest prayer", text(rows(main).get(0), R.id.textViewSummary));
    }

    @Test
    public void theDailyPrayerComesFromSettingsElseTheRemoteConfigDefault() {
        MainActivity main = launchMain();
        // With no settings document yet, the text comes from the Remote Config default.
        assertTrue(text(main, R.id.textViewDailyPrayer).startsWith("Lord, guide my steps"));

        Map<String, Object> daily = new HashMap<>();
        daily.put("verse", "Psalm 23:1");
        DocumentReference settings = db.collection("settings").document("current-daily-prayer");
        // A verse without a passage still shows the default, so both fields are needed.
        settings.set(daily);
        idle();
        assertTrue(text(main, R.id.textViewDailyPrayer).startsWith("Lord, guide my steps"));

        daily.put("passage", "The Lord is my shepherd; I shall not want.");
        settings.set(daily);
        idle();
        // Verse, a blank line, then the passage.
        assertEquals("Psalm 23:1\n\nThe Lord is my shepherd; I shall not want.", text(main, R.id.textViewDailyPrayer));
    }

    @Test
    public void theWallFlameAddsThenRemovesTheUsersEntry() {
        // carl has already prayed, so the count is 1 and the flame is grey.
        addPrayer("p1", "Heal my friend", "bob", 1000, "carl");
        MainActivity main = launchMain();
        View row = rows(main).get(0);
        assertEquals("1", text(row, R.id.textViewPrayCount));
        assertEquals(R.drawable.flame_icon_grey, drawableOf(row, R.id.imageViewFlame));

        // The first tap adds me: the count becomes 2 and the flame turns orange.
        row.findViewById(R.id.imageViewFlame).performClick();
        idle();
        assertTrue(prayer("p1").isPrayedForBy(me));
        row = rows(main).get(0);
        assertEquals("2", text(row, R.id.textViewPrayCount));
        assertEquals(R.drawable.flame_icon_orange, drawableOf(row, R.id.imageViewFlame));

        // The second tap removes only my entry; carl's stays.
        row.findViewById(R.id.imageViewFlame).performClick();
        idle();
        assertFalse(prayer("p1").isPrayedForBy(me));
        assertTrue(prayer("p1").isPrayedForBy("carl"));
    }

    @Test
    public void createPrayerAlertsOnBlankTextThenSavesItAndCloses() {
        MainActivity main = launchMain();
        // Robolectric records the started intent instead of opening the screen, so it is launched
        // by hand with that intent.
        shadowOf(main).clickMenuItem(R.id.action_create_prayer);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CreatePrayerActivity create = Robolectric.buildActivity(CreatePrayerActivity.class, intent).setup().get();
        // The create screen shows the signed-in user's name.
        assertEquals("ann", text(create, R.id.textViewName));

        ((TextView) create.findViewById(R.id.editTextPrayer)).setText("   ");
        create.findViewById(R.id.buttonSubmitPrayer).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please enter the prayer text!", text(alert.getWindow().getDecorView(), android.R.id.message));
        assertTrue(read(db.collection("prayers")).isEmpty());

        ((TextView) create.findViewById(R.id.editTextPrayer)).setText("  Pray for rain  ");
        create.findViewById(R.id.buttonSubmitPrayer).performClick();
        idle();
        assertTrue(create.isFinishing());
        List<QueryDocumentSnapshot> saved = read(db.collection("prayers"));
        assertEquals(1, saved.size());
        Prayer prayer = saved.get(0).toObject(Prayer.class);
        assertEquals("Pray for rain", prayer.getPrayer());
        // The stored prayerId equals the document's own id.
        assertEquals(saved.get(0).getId(), prayer.getPrayerId());
        assertTrue(prayer.isOwner(me));
        assertEquals("created", saved.get(0).getString("status"));
        assertTrue(prayer.getCreatedAt() != null);

        // Launched without an intent; Cancel only has to close the screen.
        CreatePrayerActivity cancelled = Robolectric.buildActivity(CreatePrayerActivity.class).setup().get();
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void myPrayersListsOnlyTheUsersOwnWithTheirFlame() {
        addPrayer("mine", "My prayer", me, 1000);
        addPrayer("theirs", "Bob's prayer", "bob", 2000);
        MainActivity main = launchMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_my_prayers);
        idle();
        List<View> rows = rows(main);
        // Only my prayer is listed, even though bob's is newer.
        assertEquals(1, rows.size());
        assertEquals("My prayer", text(rows.get(0), R.id.textViewSummary));

        rows.get(0).findViewById(R.id.imageViewFlame).performClick();
        idle();
        assertTrue(prayer("mine").isPrayedForBy(me));
        // The list's view is kept so it can still be checked after navigating away.
        RecyclerView list = main.findViewById(R.id.prayersRecyclerView);
        rows.get(0).performClick();
        idle();
        assertEquals(R.id.prayerDetailsFragment, destination(main));
        addPrayer("later", "Later prayer", me, 3000);
        idle();
        assertEquals(1, list.getAdapter().getItemCount()); // the list's listener went with its view
    }

    @Test
    public void theOwnerDeletesAPrayerAfterConfirming() {
        addPrayer("mine", "My prayer", me, 1000);
        MainActivity main = launchMain();
        rows(main).get(0).performClick();
        idle();
        assertEquals("My prayer", text(main, R.id.textViewPrayer));
        // The owner sees delete and not report; INVISIBLE keeps the report icon's space in the
        // layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewDelete).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageViewReport).getVisibility());

        main.findViewById(R.id.imageViewDelete).performClick();
        // Deleting needs the confirmation, then returns to the wall.
        confirm();
        assertFalse(read(db.collection("prayers").document("mine")).exists());
        assertEquals(R.id.nav_prayer_wall, destination(main));
    }

    @Test
    public void anotherUserPraysForAPrayerThenReportsIt() {
        // bob owns this prayer and carl has already prayed for it.
        addPrayer("theirs", "Bob's prayer", "bob", 1000, "carl");
        MainActivity main = launchMain();
        rows(main).get(0).performClick();
        idle();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imageViewDelete).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewReport).getVisibility());
        // On the details screen the unprayed icon is bird_grey.
        assertEquals(R.drawable.bird_grey, drawableOf(main.getWindow().getDecorView(), R.id.imageViewPrayerFlame));

        main.findViewById(R.id.imageViewPrayerFlame).performClick();
        idle();
        // After praying, the note thanks the user, and both me and carl are recorded.
        assertEquals("thanks for your prayer!", text(main, R.id.textViewPrayerNote));
        assertTrue(prayer("theirs").isPrayedForBy(me));
        assertTrue(prayer("theirs").isPrayedForBy("carl"));

        main.findViewById(R.id.imageViewReport).performClick();
        confirm();
        // A report keeps the prayer's id under reported-prayers with status Reported and a copy of
        // the text, plus one entry in its report subcollection holding the reporter's uid.
        DocumentReference report = db.collection("reported-prayers").document("theirs");
        assertEquals("Reported", read(report).getString("status"));
        assertEquals("Bob's prayer", read(report).getString("prayer"));
        List<QueryDocumentSnapshot> details = read(report.collection("report"));
        assertEquals(1, details.size());
        assertEquals(me, details.get(0).getString("reportedByUid"));
        assertEquals(R.id.nav_prayer_wall, destination(main));
    }

    /**
     * These overloads read a text from anywhere in an activity's window, dialogs aside.
     */
    private static String text(MainActivity main, int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(CreatePrayerActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
