/*
 * Shows a live list of only the signed-in user's own prayers, newest first and capped at 500. The
 * rows behave as in the all-users feed: the flame toggles the user's key in prayedForBy, and a tap
 * opens the details screen. A single Firestore snapshot listener, registered in onCreateView and
 * removed in onDestroyView, rebuilds the whole list on every change and redraws the adapter. The
 * current uid is read from FirebaseAuth each time it is needed instead of being cached in a field.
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
import io.cynotix.prayer.databinding.FragmentMyPrayersBinding;
import io.cynotix.prayer.databinding.PrayerListItemBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyPrayersFragment extends Fragment {

    private FragmentMyPrayersBinding binding;
    /**
     * Shared by the snapshot listener and the adapter. The adapter reads it by position, so every
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<Prayer> prayerArrayList = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private PrayersAdapter mAdapter;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    NavController navController;
    /**
     * Kept so onDestroyView can detach this listener.
     */
    ListenerRegistration prayersReg;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentMyPrayersBinding.inflate(inflater, container, false);

        View root = binding.getRoot();
        layoutManager = new LinearLayoutManager(getContext());
        binding.prayersRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new PrayersAdapter();
        binding.prayersRecyclerView.setAdapter(mAdapter);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // An equality filter on userId combined with ordering on createdAt is a query Firestore
        // serves through a composite index on those two fields.
        prayersReg = db.collection("prayers")
                .whereEqualTo("userId", mAuth.getCurrentUser().getUid())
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
                            // Each snapshot carries the full filtered result, so clearing and
                            // refilling keeps the list equal to it, deletions included.
                            prayerArrayList.clear();
                            for (QueryDocumentSnapshot doc : value) {
                                Prayer prayer = doc.toObject(Prayer.class);
                                // Called before the row reads getPrayedForCount for the count
                                // label.
                                prayer.setupPrayedForCount();
                                prayerArrayList.add(prayer);
                            }
                            // Every row is redrawn because no per-item diff is computed.
                            mAdapter.notifyDataSetChanged();
                        }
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
        binding = null;
        // onCreateView adds a new listener each time the view is made again.
        prayersReg.remove();
    }

    public class PrayersAdapter extends RecyclerView.Adapter<PrayersAdapter.PrayerViewHolder> {

        /**
         * The holder keeps the Prayer from its latest bind, so the click listener set once in the
         * constructor opens whichever prayer the row shows now.
         */
        public class PrayerViewHolder extends RecyclerView.ViewHolder {
            Prayer prayer;
            PrayerListItemBinding holderBinding;
            public void setupData(Prayer prayer){
                this.prayer = prayer;
                // Set again on each bind so the closure captures this bind's prayer; a recycled
                // holder then toggles the right document.
                holderBinding.imageViewFlame.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        FirebaseFirestore db = FirebaseFirestore.getInstance();
                        DocumentReference docRef = db.collection("prayers").document(prayer.prayerId);
                        // The dotted path "prayedForBy.<uid>" changes only this user's key: an
                        // existing key is deleted, otherwise it is set to true. The snapshot
                        // listener then delivers the change and the row rebinds with the new icon
                        // and count.
                        if(prayer.isPrayedForBy(mAuth.getCurrentUser().getUid())){
                            Map<String, Object> updates = new HashMap<>();
                            updates.put("prayedForBy" + "." + mAuth.getCurrentUser().getUid(), FieldValue.delete());
                            docRef.update(updates);
                        }else{
                            docRef.update("prayedForBy" + "." + mAuth.getCurrentUser().getUid(), true);
                        }

                    }
                });
                holderBinding.textViewSummary.setText(prayer.getPrayer());
                holderBinding.textViewName.setText(prayer.getUserName());
                holderBinding.textViewPrayCount.setText(Utilities.getShortNum(prayer.getPrayedForCount()));
                // Orange when the current user's uid is in prayedForBy, grey otherwise.
                if(prayer.isPrayedForBy(mAuth.getCurrentUser().getUid())){
                    holderBinding.imageViewFlame.setImageResource(R.drawable.flame_icon_orange);
                }else{
                    holderBinding.imageViewFlame.setImageResource(R.drawable.flame_icon_grey);
                }
                Picasso.get()
                        .load(Utilities.getImageUrl(prayer.getUserId()))
                        .placeholder(R.drawable.user_icon_orange)
                        .error(R.drawable.user_icon_orange)
                        .into(holderBinding.imageViewIcon);
            }
            public PrayerViewHolder(PrayerListItemBinding holderBinding) {
                super(holderBinding.getRoot());
                this.holderBinding = holderBinding;
                // Reads the prayer field when the click happens, not when the holder is built.
                holderBinding.getRoot().setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Bundle bundle = new Bundle();
                                // The Prayer travels as a Serializable under PRAYER_KEY, which is
                                // where the details screen reads it from.
                                bundle.putSerializable(PrayerDetailsFragment.PRAYER_KEY, prayer);

                                // navigate throws IllegalArgumentException when this action is not
                                // reachable from the current destination, such as after navigation
                                // has already moved on. That exception is caught and printed, so
                                // the tap has no effect instead of crashing.
                                try {
                                    navController.navigate(R.id.action_nav_my_prayers_to_prayerDetailsFragment, bundle);
                                }catch(IllegalArgumentException iae){
                                    iae.printStackTrace();
                                }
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
