/*
 * Third step of the reminder wizard: picks how often the reminder repeats. It receives the
 * PrayerReminder through its arguments and shows the names in values on one number picker. Submit
 * stores the chosen name as the reminder's frequency and hands the finished reminder to the host's
 * completedReminder. The host must implement OnAlarmStep3Listener.
 */
package io.cynotix.prayer.reminder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;

import io.cynotix.prayer.databinding.FragmentAlarmStep3Binding;

public class AlarmStep3Fragment extends Fragment{

    FragmentAlarmStep3Binding binding;

    private static final String ARG_PRAYER_REMINDER = "PrayerReminder";

    private ReminderAlarmReceiver.PrayerReminder mPrayerReminder;

    private OnAlarmStep3Listener mListener;

    public interface OnAlarmStep3Listener {
        void completedReminder(ReminderAlarmReceiver.PrayerReminder reminder);
        void canceledReminderStep();
    }

    public AlarmStep3Fragment() {

    }

    /**
     * These names must match the strings PrayerReminderActivity compares frequency against when it
     * picks the repeat interval.
     */
    String[] values = {"Hourly", "Daily", "Weekly", "Monthly", "Yearly"};

    public static AlarmStep3Fragment newInstance(ReminderAlarmReceiver.PrayerReminder reminder) {
        AlarmStep3Fragment fragment = new AlarmStep3Fragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PRAYER_REMINDER, reminder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPrayerReminder = (ReminderAlarmReceiver.PrayerReminder) getArguments().getSerializable(ARG_PRAYER_REMINDER);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                              Bundle savedInstanceState) {
        binding = FragmentAlarmStep3Binding.inflate(inflater, container, false);

        // The picker's value is used as an index into values, so its range is 0 to length - 1,
        // that is 0 to 4.
        binding.frequencyPickerView.setMinValue(0);
        binding.frequencyPickerView.setMaxValue(values.length-1);

        binding.frequencyPickerView.setFormatter(new NumberPicker.Formatter(){
            @Override
            public String format(int value) {
                return values[value];
            }
        });

        // Value 1 selects "Daily" as the default.
        binding.frequencyPickerView.setValue(1);
        binding.frequencyPickerView.setDisplayedValues(values);

        binding.buttonSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The picker's index is turned back into its name here; for example value 3 stores
                // "Monthly".
                mPrayerReminder.frequency = values[binding.frequencyPickerView.getValue()];
                mListener.completedReminder(mPrayerReminder);
            }
        });

        binding.buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.canceledReminderStep();
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, instead of failing on the
        // first button press.
        if (context instanceof OnAlarmStep3Listener) {
            mListener = (OnAlarmStep3Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAlarmStep3Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
