/*
 * Shows a live feed of the newest prayers from all users, capped at 500, with a daily passage
 * above it. Each is backed by a Firestore snapshot listener that is registered in onCreateView and
 * removed in onDestroyView. Every prayer snapshot rebuilds the whole list the fragment holds and
 * redraws the adapter; documents that fail to map to Prayer are left out. A row's flame icon
 * toggles the current user's key in that document's prayedForBy map, and the listener then
 * delivers the change and the row rebinds. Tapping a row hands its Prayer to the details screen
 * through the NavController found in onViewCreated.
 */
package io.cynotix.prayer.prayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;

import io.cynotix.prayer.R;
import io.cynotix.prayer.Utils.Prayer;
import io.cynotix.prayer.Utils.Utilities;
import io.cynotix.prayer.databinding.FragmentHomeBinding;
import io.cynotix.prayer.databinding.PrayerListItemBinding;
import io.cynotix.prayer.update.RemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeFragment extends Fragment {

    private FragmentHomeBinding binding;
    /**
     * Shared by the snapshot listener and the adapter. The adapter reads it by position, so every
     * change here is followed by notifyDataSetChanged.
     */
    private ArrayList<Prayer> prayerArrayList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private PrayersAdapter mAdapter;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Captured once when the view is created; rows compare against this uid and write under it.
     */
    String currentUserUid;
    NavController navController;
    /**
     * Kept so onDestroyView can detach this listener.
     */
    ListenerRegistration prayersReg;
    /**
     * Kept so onDestroyView can detach this listener.
     */
    ListenerRegistration dailyPrayersReg;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        currentUserUid = mAuth.getCurrentUser().getUid();
        layoutManager = new LinearLayoutManager(getContext());
        binding.prayersRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new PrayersAdapter();
        binding.prayersRecyclerView.setAdapter(mAdapter);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Sorted newest first by the server-set createdAt, and limited to 500 documents.
        prayersReg = db.collection("prayers")
                .orderBy("createdAt", Query.Direction.DESCENDING).limit(500).addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value,
                                        @Nullable FirebaseFirestoreException e) {
                        // On error the list keeps its last contents and the message is shown as a
                        // toast.
                        if (e != null) {
                            Log.d("demo", "onEvent: " + e.getMessage());
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (value != null) {
                            // Each snapshot carries the full query result, so clearing and
                            // refilling keeps the list equal to it, deleted documents included.
                            prayerArrayList.clear();
                            for (QueryDocumentSnapshot doc : value) {
                                // A document whose fields do not map to Prayer is skipped, and the
                                // rest of the snapshot still loads.
                                try{
                                    Prayer prayer = doc.toObject(Prayer.class);
                                    // Called before the row reads getPrayedForCount for the count
                                    // label.
                                    prayer.setupPrayedForCount();
                                    prayerArrayList.add(prayer);
                                }
                                catch(RuntimeException re){
                                    re.printStackTrace();
                                }
                            }
                            // Every row is redrawn because no per-item diff is computed.
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
        // The daily text lives in the single document settings/current-daily-prayer and updates
        // live while the view exists.
        dailyPrayersReg = db.collection("settings").document("current-daily-prayer").addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // An error, a null snapshot and a missing document all fall back to the
                // RemoteConfig default text.
                if (e != null || null == snapshot || !snapshot.exists()) {
                    binding.textViewDailyPrayer.setText(RemoteConfig.getInstance().getDefaultPrayer());
                    return;
                }
                String passage = snapshot.getString("passage");
                String verse= snapshot.getString("verse");
                // Both fields are required. The verse comes first, then a blank line, then the
                // passage; if either is missing, the default is used.
                if(passage != null && verse != null)
                    binding.textViewDailyPrayer.setText(verse + "\n\n" + passage);
                else
                    binding.textViewDailyPrayer.setText(RemoteConfig.getInstance().getDefaultPrayer());
            }
        });
        return root;
    }

    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up from the root view after onCreateView has returned; row clicks use it to
        // navigate.
        navController = Navigation.findNavController(binding.getRoot());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the registrations stops snapshot callbacks for the destroyed view. Nulling them
        // makes a repeated call harmless, and a recreated view registers fresh listeners.
        binding = null;
        if (null != prayersReg) {
            prayersReg.remove();
            prayersReg = null;
        }
        if (null != dailyPrayersReg) {
            dailyPrayersReg.remove();
            dailyPrayersReg = null;
        }
    }

    public class PrayersAdapter extends RecyclerView.Adapter<PrayersAdapter.PrayerViewHolder> {

        /**
         * The holder keeps the Prayer from its latest bind, so the click listener set once in the
         * constructor opens whichever prayer the row shows now.
         */
        public class PrayerViewHolder extends RecyclerView.ViewHolder {
            Prayer prayer;
            PrayerListItemBinding binding;
            public void setupData(Prayer prayer){
                this.prayer = prayer;
                // Set again on each bind so the closure captures this bind's prayer; a recycled
                // holder then toggles the right document.
                binding.imageViewFlame.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        DocumentReference docRef = db.collection("prayers").document(prayer.prayerId);
                        // The dotted path "prayedForBy.<uid>" addresses one map key, so other
                        // users' entries stay untouched. If the user has already prayed, the key
                        // is deleted; otherwise it is set to true. The icon is not changed here:
                        // the snapshot listener delivers the new state and the row rebinds.
                        if(prayer.isPrayedForBy(currentUserUid)){
                            Map<String, Object> updates = new HashMap<>();
                            updates.put("prayedForBy" + "." + currentUserUid, FieldValue.delete());
                            docRef.update(updates);
                        }else{
                            docRef.update("prayedForBy" + "." + currentUserUid, true);
                        }

                    }
                });
                binding.textViewSummary.setText(prayer.getPrayer());
                binding.textViewName.setText(prayer.getUserName());
                binding.textViewPrayCount.setText(Utilities.getShortNum(prayer.getPrayedForCount()));
                // Orange when the current user's uid is in prayedForBy, grey otherwise.
                if(prayer.isPrayedForBy(currentUserUid)){
                    binding.imageViewFlame.setImageResource(R.drawable.flame_icon_orange);
                }else{
                    binding.imageViewFlame.setImageResource(R.drawable.flame_icon_grey);
                }
                Picasso.get()
                        .load(Utilities.getImageUrl(prayer.getUserId()))
                        .placeholder(R.drawable.user_icon_orange)
                        .error(R.drawable.user_icon_orange)
                        .into(binding.imageViewIcon);
            }
            public PrayerViewHolder(PrayerListItemBinding binding) {
                super(binding.getRoot());
                this.binding = binding;
                // Reads the prayer field when the click happens, not when the holder is built.
                binding.getRoot().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Bundle bundle = new Bundle();
                                // The Prayer travels as a Serializable under PRAYER_KEY, which is
                                // where the details screen reads it from.
                                bundle.putSerializable(PrayerDetailsFragment.PRAYER_KEY, prayer);

                                navController.navigate(R.id.action_nav_prayer_wall_to_prayerDetailsFragment, bundle);
                            }
                        }
                );
            }
        }

        // Create new views (invoked by the layout manager)
        @NonNull
        @Override
        public PrayersAdapter.PrayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            PrayerListItemBinding binding =
                    PrayerListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            PrayersAdapter.PrayerViewHolder vh = new PrayersAdapter.PrayerViewHolder(binding);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NonNull PrayersAdapter.PrayerViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.setupData(prayerArrayList.get(position));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Counts what the last snapshot loaded, so it is 0 before the first snapshot arrives.
            return prayerArrayList.size();
        }
    }
}
