/*
 * Shows a compose screen with the signed-in user's avatar, display name and today's date, and
 * saves the entered text as a new document in the Firestore "prayers" collection. Blank text shows
 * an alert and writes nothing. Otherwise a non-cancellable spinner stays up until the write
 * completes; the screen then closes on success or shows the error message. Cancel hides the
 * keyboard and closes without writing. The header and the stored fields both read the current user
 * from FirebaseAuth, so a user must be signed in before this screen opens.
 */
package io.cynotix.prayer.prayer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;

import io.cynotix.prayer.BaseActivity;
import io.cynotix.prayer.R;
import io.cynotix.prayer.Utils.Utilities;
import io.cynotix.prayer.databinding.ActivityCreatePrayerBinding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreatePrayerActivity extends BaseActivity {
    ActivityCreatePrayerBinding binding;
    /**
     * Shared auth handle; the header and the submit handler read the current user through it at
     * the time they run.
     */
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private KProgressHUD hud;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCreatePrayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The avatar URL is built from the user's uid, and the orange user icon shows both while
        // loading and if loading fails.
        Picasso.get()
                .load(Utilities.getImageUrl(mAuth.getCurrentUser().getUid()))
                .placeholder(R.drawable.user_icon_orange)
                .error(R.drawable.user_icon_orange)
                .into(binding.imageViewIcon);
        binding.textViewName.setText(mAuth.getCurrentUser().getDisplayName());
        // Two-digit month, day and year in device local time, used only for display; the stored
        // createdAt comes from the server, so the two can differ near midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
        String date = dateFormat.format(new Date());
        binding.textViewPostDate.setText(date);
        binding.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyBoard();
                finish();
            }
        });
        binding.buttonSubmitPrayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String prayerText = binding.editTextPrayer.getText().toString();
                // Whitespace-only input counts as empty: "  " trims to "" and reaches the alert
                // below.
                if(null != prayerText && !prayerText.trim().isEmpty()){
                    FirebaseFirestore db = FirebaseFirestore.getInstance();
                    DocumentReference docRef = db.collection("prayers").document();
                    Map<String, Object> data = new HashMap<>();
                    // The trimmed text is stored, so leading and trailing blanks the user typed
                    // are dropped.
                    data.put("prayer", prayerText.trim());
                    data.put("userName", mAuth.getCurrentUser().getDisplayName());
                    data.put("userId", mAuth.getCurrentUser().getUid());
                    data.put("prayerId", docRef.getId());
                    data.put("status", "created");
                    // Starts as an empty map; the list screens add and delete uid keys in it to
                    // toggle the flame.
                    data.put("prayedForBy", new HashMap<>());
                    // Filled in by the server at write time; the list screens sort on this field.
                    data.put("createdAt", FieldValue.serverTimestamp());
                    // Non-cancellable, so the user cannot tap submit again while the write is
                    // still pending.
                    hud = KProgressHUD.create(CreatePrayerActivity.this)
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Creating Prayer")
                            .setCancellable(false)
                            .show();
                    // Runs on success and on failure alike. A failure keeps the screen and its text.
                    docRef.set(data).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Work on the spinner and the activity is posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hud.dismiss();
                                    if (task.isSuccessful()) {
                                        finish();
                                    } else {
                                        showAlert("Create Prayer Error", task.getException().getMessage(), null);
                                    }
                                }
                            });
                        }
                    });
                }
                else{
                    showAlert("Create Prayer Error", "Please enter the prayer text!", null);
                }
            }
        });
    }
}
