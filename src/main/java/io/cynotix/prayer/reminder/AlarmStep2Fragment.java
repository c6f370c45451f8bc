/*
 * Second step of the reminder wizard: picks the date and time at which the reminder first fires.
 * It receives the PrayerReminder from step 1 through its arguments. Two tabs switch between a date
 * picker and a time picker, and Submit copies both into the reminder and passes it to the host's
 * gotoReminderStep3. The host must implement OnAlarmStep2Listener.
 */
package io.cynotix.prayer.reminder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import io.cynotix.prayer.databinding.FragmentAlarmStep2Binding;

public class AlarmStep2Fragment extends Fragment {

    FragmentAlarmStep2Binding binding;
    TabLayout tabLayoutView;

    /**
     * Same key as in AlarmStep3Fragment; both fragments read the reminder from their own arguments
     * under this name.
     */
    private static final String ARG_PRAYER_REMINDER = "PrayerReminder";

    private ReminderAlarmReceiver.PrayerReminder mPrayerReminder;

    private OnAlarmStep2Listener mListener;

    public interface OnAlarmStep2Listener {
        void gotoReminderStep3(ReminderAlarmReceiver.PrayerReminder reminder);
        void canceledReminderStep();
    }

    public AlarmStep2Fragment() {

    }


    /**
     * The reminder goes into the arguments Bundle rather than a field, so it is still there when
     * the fragment is recreated from saved state.
     */
    public static AlarmStep2Fragment newInstance(ReminderAlarmReceiver.PrayerReminder reminder) {
        AlarmStep2Fragment fragment = new AlarmStep2Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRAYER_REMINDER, reminder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mPrayerReminder stays null, and Submit would then dereference it; this
        // fragment expects to be created through newInstance.
        if (getArguments() != null) {
            mPrayerReminder = (ReminderAlarmReceiver.PrayerReminder) getArguments().getSerializable(ARG_PRAYER_REMINDER);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentAlarmStep2Binding.inflate(inflater, container, false);

        binding.buttonSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Both pickers are read on Submit whichever tab is showing, so an untouched picker
                // gives its initial value.
                mPrayerReminder.day = binding.datePickerView.getDayOfMonth();
                // DatePicker months are zero-based (January is 0), which matches Calendar.MONTH as
                // PrayerReminderActivity uses it.
                mPrayerReminder.month = binding.datePickerView.getMonth();
                mPrayerReminder.year = binding.datePickerView.getYear();

                mPrayerReminder.hour = binding.timePickerView.getHour();
                mPrayerReminder.minute = binding.timePickerView.getMinute();

                // The same reminder object, now holding both the duration and the start time, is
                // passed on to step 3.
                mListener.gotoReminderStep3(mPrayerReminder);
            }
        });

        binding.buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.canceledReminderStep();
            }
        });

        binding.tabLayoutView.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the date picker; any other tab shows the time picker. INVISIBLE
                // keeps both pickers in the same place in the layout.
                if (tab.getPosition() == 0)
                {
                    binding.timePickerView.setVisibility(View.INVISIBLE);
                    binding.datePickerView.setVisibility(View.VISIBLE);
                }
                else
                {
                    binding.timePickerView.setVisibility(View.VISIBLE);
                    binding.datePickerView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        return binding.getRoot();

    }



    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, instead of failing on the
        // first button press.
        if (context instanceof OnAlarmStep2Listener) {
            mListener = (OnAlarmStep2Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAlarmStep2Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
