/*
 * These Robolectric tests drive SwitchModeActivity through its switches and time pickers, then
 * pause it and check which alarms it left on the shadow AlarmManager. The helpers find an alarm by
 * the action of the Intent saved in its PendingIntent. The first test also fires the INTIME intent
 * through AlarmReceiver, runs the BatteryProcessService it started and reads the stored working
 * mode. It then switches the feature off and expects no alarms to be left. The last test checks
 * that TimerPickerView carries a minute wrap into the hour.
 */
package com.syvovio.powersaving.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syvovio.powersaving.AlarmReceiver;
import com.syvovio.powersaving.CHTimePicker;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.Start;
import com.syvovio.powersaving.service.BatteryProcessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwitchModeActivityTest {

    /**
     * Lists every alarm scheduled so far on the shadow of the application's AlarmManager.
     */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Returns the first alarm whose saved intent has this action, or null; alarmWith and armedAt
     * then throw NullPointerException, so a missing alarm fails the test that way rather than
     * through an assertion.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Application app, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app)) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static Intent alarmWith(Application app, String action) {
        return shadowOf(alarm(app, action).operation).getSavedIntent();
    }

    private static String armedAt(Application app, String action) {
        // Formats the trigger time on a 24-hour clock in the default time zone, so an alarm due at
        // 7:50 in the morning reads "07:50".
        return new SimpleDateFormat("HH:mm").format(new Date(alarm(app, action).getTriggerAtMs()));
    }

    /** Types into a picker's hour or minute field and presses the keyboard's action key. */
    private static void type(CHTimePicker picker, int field, String text) {
        // The field is R.id.hour or R.id.minute; the text goes into the EditText inside that
        // number picker.
        EditText input = (EditText) picker.findViewById(field).findViewById(R.id.numberpicker_input);
        input.requestFocus();
        input.setText(text);
        // The test counts on the action key making the picker take the typed value;
        // typedTimesArmTheAlarmsAtThoseTimes checks this through the armed alarm times.
        input.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    }

    /** Taps the hour picker's increment button of a time picker the given number of times. */
    private static void stepHour(CHTimePicker picker, int steps) {
        ViewGroup hour = (ViewGroup) picker.findViewById(R.id.hour);
        // The sign picks the button and the absolute value gives the number of taps: -3 taps
        // decrement three times, and 0 taps nothing.
        for (int i = 0; i < Math.abs(steps); i++) {
            hour.findViewById(steps > 0 ? R.id.increment : R.id.decrement).performClick();
        }
    }

    @Test
    public void aWindowAndTwoModesArmTheAlarmsThatSwitchTheMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.device();
        ActivityController<SwitchModeActivity> controller = Start.open(SwitchModeActivity.class, new Intent());
        SwitchModeActivity screen = controller.get();

        // switch_mode_total acts as a toggle: this click turns the feature on, and the click after
        // resume turns it off again.
        screen.findViewById(R.id.switch_mode_total).performClick();
        screen.findViewById(R.id.switch_option_remind_within_time).performClick();
        screen.findViewById(R.id.switch_smart_mode).performClick();
        screen.findViewById(R.id.switch_option_remind_outside_time).performClick();
        screen.findViewById(R.id.switch_normal_mode_outside_time).performClick();
        CHTimePicker start = (CHTimePicker) screen.findViewById(R.id.switch_start_time);
        CHTimePicker end = (CHTimePicker) screen.findViewById(R.id.switch_finish_time);
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The start is set one hour before the current hour and the end two hours after it, so the
        // window holds the present. With now = 10, the start becomes 9 and the end 12. With now =
        // 23, they become 22 and 1, which crosses midnight. A negative difference taps decrement.
        stepHour(start, (now + 23) % 24 - start.getTimePicker().getCurrentHour());
        stepHour(end, (now + 2) % 24 - end.getTimePicker().getCurrentHour());
        // The end field shows the hour padded to two digits, for example "01".
        assertEquals(String.format("%02d", (now + 2) % 24),
                ((EditText) end.findViewById(R.id.hour).findViewById(R.id.numberpicker_input)).getText().toString());
        // The alarms are read only after pause, because the test expects pausing to arm them.
        controller.pause();

        Intent inTime = alarmWith(app, "com.syvovio.powersaving.INTIME");
        // The INTIME alarm must carry startstate 2 and the OUTTIME alarm stopsta 1; 0 would mean
        // the extra is missing.
        assertEquals(2, inTime.getIntExtra("startstate", 0));
        assertEquals(1, alarmWith(app, "com.syvovio.powersaving.OUTTIME").getIntExtra("stopsta", 0));

        // Calling the receiver directly stands for the alarm going off; the service it starts is
        // taken from the shadow's queue and then created and started by hand.
        new AlarmReceiver().onReceive(app, inTime);
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(BatteryProcessService.class, service).create().startCommand(0, 1);
        // Runs the work posted to the main looper, so that the preference is read only after that
        // work is done.
        shadowOf(Looper.getMainLooper()).idle();
        // -1 would mean WORKING MODE was never written; the switch at the start of the window must
        // store 1.
        assertEquals(1, app.getSharedPreferences("pwrsav", 0).getInt("WORKING MODE", -1));

        controller.resume();
        screen.findViewById(R.id.switch_mode_total).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.set_view).getVisibility());
        assertTrue(alarms(app).isEmpty());
    }

    @Test
    public void typedTimesArmTheAlarmsAtThoseTimes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.device();
        ActivityController<SwitchModeActivity> controller = Start.open(SwitchModeActivity.class, new Intent());
        SwitchModeActivity screen = controller.get();
        // The time pickers stay hidden until the feature is switched on.
        assertEquals(View.GONE, screen.findViewById(R.id.set_timepicker).getVisibility());
        screen.findViewById(R.id.switch_mode_total).performClick();
        CHTimePicker start = (CHTimePicker) screen.findViewById(R.id.switch_start_time);
        CHTimePicker end = (CHTimePicker) screen.findViewById(R.id.switch_finish_time);
        // The hour is typed without padding; "07:50" and "08:05" below show that the armed times
        // come straight from the typed digits.
        type(start, R.id.hour, "7");
        type(start, R.id.minute, "50");
        type(end, R.id.hour, "8");
        type(end, R.id.minute, "5");
        controller.pause();
        assertEquals("07:50", armedAt(app, "com.syvovio.powersaving.INTIME"));
        assertEquals("08:05", armedAt(app, "com.syvovio.powersaving.OUTTIME"));
    }

    @Test
    public void minuteWrapCarriesIntoTheHour() {
        TimerPickerView picker = new TimerPickerView(RuntimeEnvironment.getApplication());
        picker.setIs24HourView(true);
        picker.setCurrentHour(23);
        picker.setCurrentMinute(59);
        // Incrementing the minute from 23:59 wraps both fields to 00:00, and the decrement below
        // borrows back to 23:59.
        picker.findViewById(R.id.minute).findViewById(R.id.increment).performClick();
        assertEquals(0, (int) picker.getCurrentHour());
        assertEquals(0, (int) picker.getCurrentMinute());
        picker.findViewById(R.id.minute).findViewById(R.id.decrement).performClick();
        assertEquals(23, (int) picker.getCurrentHour());
        assertEquals(59, (int) picker.getCurrentMinute());
    }
}
