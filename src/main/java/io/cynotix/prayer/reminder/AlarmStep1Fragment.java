/*
 * First step of the reminder wizard: asks how long to pray for, as hours, minutes and seconds.
 * Three number pickers show labelled values. Submit rejects an all-zero duration with a dialog;
 * otherwise it starts a new PrayerReminder holding the three values and passes it to the host's
 * gotoReminderStep2. The host activity must implement OnAlarmStep1Listener, which is checked in
 * onAttach; Cancel and "cancel all alerts" are handed to it as well.
 */
package io.cynotix.prayer.reminder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import io.cynotix.prayer.databinding.FragmentAlarmStep1Binding;

public class AlarmStep1Fragment extends Fragment{

    FragmentAlarmStep1Binding binding;
    /**
     * Label arrays built in onCreateView. Each index equals the picker value it labels, so entry 5
     * of minutes reads "5 mins".
     */
    String[] seconds;
    String[] minutes;
    String[] hours;
    /**
     * Created fresh on each valid submit and handed to the listener; nothing else in this fragment
     * reads it.
     */
    ReminderAlarmReceiver.PrayerReminder prayerReminder;

    /**
     * Set in onAttach and cleared in onDetach, so the button handlers rely on the fragment being
     * attached when they fire.
     */
    private OnAlarmStep1Listener mListener;

    public interface OnAlarmStep1Listener {
        void gotoReminderStep2(ReminderAlarmReceiver.PrayerReminder reminder);
        void canceledReminderStep();
        void cancelAllAlerts();
    }

    public AlarmStep1Fragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentAlarmStep1Binding.inflate(inflater, container, false);

        // The hour picker allows 0 to 24 and the minute and second pickers 0 to 60, which gives 25
        // and 61 selectable values.
        binding.hoursNumberPicker.setMinValue(0);
        binding.hoursNumberPicker.setMaxValue(24);
        binding.minutesNumberPicker.setMinValue(0);
        binding.minutesNumberPicker.setMaxValue(60);
        binding.secondsNumberPicker.setMinValue(0);
        binding.secondsNumberPicker.setMaxValue(60);

        // The array lengths (61, 61, 25) must match each picker's max minus min plus one, because
        // setDisplayedValues shows one string per selectable value.
        seconds = generateValues(0,60,"secs");
        minutes = generateValues(0,60,"mins");
        hours = generateValues(0,24,"hours");

        binding.hoursNumberPicker.setDisplayedValues(hours);
        binding.minutesNumberPicker.setDisplayedValues(minutes);
        binding.secondsNumberPicker.setDisplayedValues(seconds);

        // These formatters produce the same "N label" text as the displayed-value arrays, so the
        // picker shows the same labels whichever one it uses.
        binding.hoursNumberPicker.setFormatter(new NumberPicker.Formatter(){
            @Override
            public String format(int value) {
                return value + " hours";
            }
        });
        binding.minutesNumberPicker.setFormatter(new NumberPicker.Formatter(){
            @Override
            public String format(int value) {
                return value + " mins";
            }
        });
        binding.secondsNumberPicker.setFormatter(new NumberPicker.Formatter(){
            @Override
            public String format(int value) {
                return value + " secs";
            }
        });

        // All three pickers start at zero, so Submit rejects the form until the user changes at
        // least one of them.
        binding.secondsNumberPicker.setValue(0);
        binding.minutesNumberPicker.setValue(0);
        binding.hoursNumberPicker.setValue(0);

        binding.buttonSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // A duration is accepted if any one field is non-zero; for example 0 hours, 0 mins
                // and 30 secs passes.
                if ((binding.secondsNumberPicker.getValue() == 0)&&
                        (binding.minutesNumberPicker.getValue() == 0)&&
                        (binding.hoursNumberPicker.getValue() == 0))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Create Reminder");
                    builder.setMessage("Please select a correct pray for time, all values cannot be zero!");
                    builder.setPositiveButton("Ok", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    prayerReminder = new ReminderAlarmReceiver.PrayerReminder();
                    prayerReminder.prayForSeconds = binding.secondsNumberPicker.getValue();
                    prayerReminder.prayForMinutes = binding.minutesNumberPicker.getValue();
                    prayerReminder.prayForHours = binding.hoursNumberPicker.getValue();
                    // The date, time and frequency fields of the reminder are still unset here;
                    // the later steps fill them in.
                    mListener.gotoReminderStep2(prayerReminder);
                }
            }
        });

        binding.buttonCancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.canceledReminderStep();
            }
        });

        binding.buttonCancelAllAlerts.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                mListener.cancelAllAlerts();
            }
        });


        return binding.getRoot();

    }

    /**
     * Builds labels from min to max inclusive and stores each one at index i. With min 0, as in
     * every call here, generateValues(0, 2, "secs") gives ["0 secs", "1 secs", "2 secs"].
     */
    private String[] generateValues(int min, int max, String label)
    {
        String[] result = new String[max-min+1];

        for(int i = min; i <= max; ++i)
        {
            String value = String.valueOf(i) + " " + label;
            result[i] = value;
        }

        return result;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, instead of failing later on
        // the first button press.
        if (context instanceof OnAlarmStep1Listener) {
            mListener = (OnAlarmStep1Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAlarmStep1Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
