/*
 * Sets up the single-activity shell: the nav host's controller drives both the action bar (title
 * and Up arrow) and the bottom bar, while the two menu items start activities that sit outside the
 * graph.
 */
package io.cynotix.prayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import io.cynotix.prayer.databinding.ActivityMainBinding;
import io.cynotix.prayer.prayer.CreatePrayerActivity;
import io.cynotix.prayer.reminder.PrayerReminderActivity;

/**
 * Hosts the navigation graph: the prayer wall, my prayers and the videos in the bottom bar, and the
 * details screens reached from them. Its menu opens the create prayer and reminder screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field so the bottom bar (binding.navView) can be reached after inflation.
     */
    ActivityMainBinding binding;
    /**
     * Set in onCreate and read by onSupportNavigateUp, so Up handling relies on onCreate having
     * run first.
     */
    NavController navController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Must come after setContentView, since the nav host fragment is created when the layout
        // is inflated and would not be found before that.
        NavHostFragment navHostFragment =
                (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        // These three destinations count as top level, so they show no Up arrow; every other
        // destination in the graph shows one.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_prayer_wall, R.id.nav_my_prayers, R.id.nav_videos).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // Bottom bar taps navigate the controller, and the selected item follows the current
        // destination.
        NavigationUI.setupWithNavController(binding.navView, navController);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp returns false when there is nothing to pop, and then the default Up handling
        // runs.
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; any other id falls through to the
        // default handling.
        if (item.getItemId() == R.id.action_create_prayer) {
            startActivity(new Intent(this, CreatePrayerActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_reminder) {
            startActivity(new Intent(this, PrayerReminderActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
