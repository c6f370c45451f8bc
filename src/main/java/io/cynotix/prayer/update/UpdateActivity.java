/*
 * Decides at start-up whether the user must update. If remote config reports a newer version, it
 * shows UpdateFragment in contentView; otherwise it opens MainActivity and finishes, so Back does
 * not return here.
 */
package io.cynotix.prayer.update;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.cynotix.prayer.MainActivity;
import io.cynotix.prayer.R;

public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // The decision uses the values active before this call's own fetch completes, meaning
        // earlier fetched values or the defaults.
        if (RemoteConfig.getInstance().updateIsNeeded()) {
            setTitle("Update GodTalk App");

            // After a recreation the fragment manager has restored the prompt already.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.contentView, new UpdateFragment()).commit();
            }
        } else {
            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
