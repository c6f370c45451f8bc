/*
 * Inflates the update prompt and wires its button to open the store listing for this app's own
 * package through a market: URI.
 */
package io.cynotix.prayer.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import io.cynotix.prayer.databinding.FragmentUpdateBinding;

/**
 * The update prompt UpdateActivity shows: a message and a button to the app's store page.
 */
public class UpdateFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentUpdateBinding binding = FragmentUpdateBinding.inflate(inflater, container, false);
        binding.buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built from the running package name, so it points at whatever id the app is
                // installed under; startActivity throws ActivityNotFoundException if no app
                // handles market: links.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + requireActivity().getPackageName())));
            }
        });
        return binding.getRoot();
    }
}
