/*
 * Shows one prayer passed in as a serializable argument and lets the signed-in user act on it.
 * After the layout is inflated, onViewCreated fills in the author's avatar, name, date and text.
 * It then shows a delete button to the prayer's owner or a report button to anyone else, and a
 * flame the user can tap once to mark the prayer as prayed for. Every action goes straight to
 * Firestore ("prayers" or "reported-prayers"). Deleting and reporting then navigate back up
 * through the NavController that onViewCreated looks up.
 */
package io.cynotix.prayer.prayer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.Picasso;

import io.cynotix.prayer.R;
import io.cynotix.prayer.Utils.Prayer;
import io.cynotix.prayer.Utils.Utilities;
import io.cynotix.prayer.databinding.FragmentPrayerDetailsBinding;

import java.util.HashMap;
import java.util.Map;

public class PrayerDetailsFragment extends Fragment {
    /**
     * Argument key under which the caller must store a serializable Prayer; onViewCreated reads it
     * back and casts it, so anything else stored under this key fails that cast.
     */
    public static final String PRAYER_KEY = "PRAYER_KEY";
    FragmentPrayerDetailsBinding binding;
    Prayer mPrayer;
    /**
     * Every branch below reads getCurrentUser().getUid() without a null check, so the screen
     * expects a signed-in user.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    NavController navController;

    public PrayerDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentPrayerDetailsBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The NavController is looked up once the view exists, because the lookup walks up from
        // the inflated root to its navigation host; every dialog action later uses it to leave
        // this screen.
        navController = Navigation.findNavController(binding.getRoot());

        // With no arguments nothing is bound, and no button or flame gets a listener, so the
        // screen stays inert.
        if (getArguments() != null) {
            mPrayer = (Prayer) getArguments().getSerializable(PRAYER_KEY);

            // The placeholder and the error image are the same drawable, so a missing or failed
            // avatar looks the same as one that is still loading.
            Picasso.get().load(Utilities.getImageUrl(mPrayer.getUserId())).placeholder(R.drawable.user_icon_orange).error(R.drawable.user_icon_orange)
                    .into(binding.imageViewIcon);
            binding.textViewName.setText(mPrayer.getUserName());
            binding.textViewPostDate.setText(mPrayer.getCreatedAtString());
            binding.textViewPrayer.setText(mPrayer.getPrayer());

            // show delete button for prayer owner
            // show report button for other users
            if (mPrayer.isOwner(mAuth.getCurrentUser().getUid())) {
                // INVISIBLE rather than GONE keeps the hidden button's space in the layout, so
                // both branches lay out the same way.
                binding.imageViewReport.setVisibility(View.INVISIBLE);
                binding.imageViewDelete.setVisibility(View.VISIBLE);
                binding.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Delete this prayer");
                            builder.setMessage("You are about to delete this prayer are you sure ?");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete is not awaited: the screen navigates up at once,
                                    // and a failed delete raises no message here.
                                    FirebaseFirestore.getInstance().collection("prayers").document(mPrayer.getPrayerId()).delete();
                                    navController.navigateUp();
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }
            else
            {
                binding.imageViewDelete.setVisibility(View.INVISIBLE);
                binding.imageViewReport.setVisibility(View.VISIBLE);
                binding.imageViewReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Report this prayer");
                            builder.setMessage("You are about to report this prayer for containing inappropriate or abusive content. All reports are strictly confidential.");
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The parent report document copies the prayer's fields so the
                                    // report can be read without the original, which the owner may
                                    // delete later.
                                    Map<String, Object> reportData = new HashMap<>();
                                    reportData.put("prayerId", mPrayer.getPrayerId());
                                    reportData.put("userId", mPrayer.getUserId());
                                    reportData.put("userName", mPrayer.getUserName());
                                    reportData.put("prayer", mPrayer.getPrayer());
                                    reportData.put("createdAt", mPrayer.getCreatedAt());
                                    reportData.put("prayedForCount", mPrayer.getPrayedForCount());
                                    // serverTimestamp is filled in by Firestore on write, so the
                                    // time comes from the server and not from the device clock.
                                    reportData.put("lastReportedAt", FieldValue.serverTimestamp());
                                    reportData.put("status", "Reported");

                                    // The document ID is the prayer ID and set() replaces the
                                    // whole document, so a second report of the same prayer
                                    // overwrites this summary (and refreshes lastReportedAt)
                                    // instead of adding a new one.
                                    FirebaseFirestore.getInstance().collection("reported-prayers").document(mPrayer.getPrayerId())
                                            .set(reportData)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // On failure the exception message is shown and the
                                                    // per-reporter record below is never written, so a
                                                    // report only counts once this parent write has
                                                    // succeeded.
                                                    if (!task.isSuccessful()) {
                                                        Toast.makeText(getActivity(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }
                                                    // Reporter details are kept apart from the prayer
                                                    // summary so that several users can report the same
                                                    // prayer without overwriting each other.
                                                    Map<String, Object> reportDetails = new HashMap<>();
                                                    reportDetails.put("reportedAt", FieldValue.serverTimestamp());
                                                    reportDetails.put("reportedByName", mAuth.getCurrentUser().getDisplayName());
                                                    reportDetails.put("reportedByUid", mAuth.getCurrentUser().getUid());

                                                    FirebaseFirestore.getInstance().collection("reported-prayers")
                                                            .document(mPrayer.getPrayerId())
                                                            .collection("report")
                                                            .document()
                                                            .set(reportDetails)
                                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                    if (!task.isSuccessful()) {
                                                                        Toast.makeText(getActivity(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                                                        return;
                                                                    }
                                                                    // The screen is left only after both writes succeed;
                                                                    // on either failure the user stays here and sees the
                                                                    // error as a toast.
                                                                    navController.navigateUp();
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }

            // show already prayed for flame or not
            if (mPrayer.isPrayedForBy(mAuth.getCurrentUser().getUid())) {
                // The user has already prayed for this request, so the flame is shown lit and gets
                // no click listener.
                binding.imageViewPrayerFlame.setImageResource(R.drawable.bird_orange);
                binding.textViewPrayerNote.setText("thanks for your prayer!");
                binding.textViewPrayCount.setText("You and " + Utilities.getShortNum(mPrayer.getPrayedForCount()) + " others prayed for this request!");
            }
            else
            {
                binding.imageViewPrayerFlame.setImageResource(R.drawable.bird_grey);
                binding.textViewPrayerNote.setText("thanks for praying");
                binding.textViewPrayCount.setText("You and " + Utilities.getShortNum(mPrayer.getPrayedForCount()) + " prayed for this request");
                binding.imageViewPrayerFlame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local Prayer is updated first so that getPrayedForCount on the next
                        // lines reflects this tap without reloading from Firestore.
                        mPrayer.addToPrayedForBy(mAuth.getCurrentUser().getUid());
                        binding.imageViewPrayerFlame.setImageResource(R.drawable.bird_orange);
                        binding.textViewPrayerNote.setText("thanks for your prayer!");
                        binding.textViewPrayCount.setText("You and " + Utilities.getShortNum(mPrayer.getPrayedForCount()) + " others prayed for this request!");
                        // The dotted field path updates only this user's entry in the prayedForBy
                        // map and leaves the other users' entries as they are.
                        FirebaseFirestore.getInstance().collection("prayers").document(mPrayer.prayerId)
                                .update("prayedForBy." + mAuth.getCurrentUser().getUid(), true);
                        // Removing the listener makes the flame a one-shot action: a second tap
                        // can neither write again nor change the count.
                        binding.imageViewPrayerFlame.setOnClickListener(null);
                    }
                });
            }
        }
    }
}
