/*
 * Drives the drawer's settings toggles in MainActivity and checks the values they store through
 * PrefUtil. It covers the push and push-window switches with their time pickers, and pop-up
 * playback with its notice dialog and overlay permission request. It also covers the home floating
 * switch, which needs pop-up playback, and the store link. main() starts the app and drains
 * pending activity-for-result starts, so later checks see only the ones the drawer makes.
 * askOverlay and setTime wrap the dialog steps the tests repeat.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

public class DrawerSettingsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pushSwitchesAndTimePickersStoreTheWindow() {
        // On fresh preferences push starts on with its options shown, and the time window starts
        // off and hidden.
        MainActivity main = main();
        View hiddenPush = main.findViewById(R.id.llHiddenPush);
        View hiddenTime = main.findViewById(R.id.llHiddenPushTime);
        ToggleButton push = main.findViewById(R.id.tbPushSet);
        ToggleButton pushTime = main.findViewById(R.id.tbPushTimeSet);
        assertTrue(push.isChecked());
        assertEquals(View.VISIBLE, hiddenPush.getVisibility());
        assertEquals(View.GONE, hiddenTime.getVisibility());

        pushTime.performClick();
        assertEquals("Y", pref("pushtimeon"));
        assertEquals(View.VISIBLE, hiddenTime.getVisibility());

        // Each picker stores its hour and minute as separate ints, and the label is zero-padded,
        // so 9 and 5 show as "09:05".
        setTime(main, R.id.llStartTimeSet, 9, 5);
        setTime(main, R.id.llEndTimeSet, 22, 30);
        assertEquals("09:05", ((TextView) main.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals("22:30", ((TextView) main.findViewById(R.id.tvEndTime)).getText().toString());
        assertEquals(9, PrefUtil.getIntSharedPreference(app, "pushtimestarth"));
        assertEquals(5, PrefUtil.getIntSharedPreference(app, "pushtimestartm"));
        assertEquals(22, PrefUtil.getIntSharedPreference(app, "pushtimeendh"));
        assertEquals(30, PrefUtil.getIntSharedPreference(app, "pushtimeendm"));

        // Turning push off also turns the window off, both in preferences and on its toggle.
        push.performClick();
        assertEquals("N", pref("pushon"));
        assertEquals("N", pref("pushtimeon"));
        assertEquals(View.GONE, hiddenPush.getVisibility());
        assertFalse(pushTime.isChecked());
        // Turning push back on leaves the window off, so its rows stay hidden.
        push.performClick();
        assertEquals("Y", pref("pushon"));
        assertEquals(View.GONE, hiddenTime.getVisibility());
    }

    @Test
    public void popUpPlaybackAsksForOverlayPermissionAndHomeFloatingFollows() {
        MainActivity main = main();
        ShadowActivity shadow = shadowOf(main);
        ToggleButton floating = main.findViewById(R.id.tbFloatingSet);
        ToggleButton home = main.findViewById(R.id.tbHomeFloatingSet);
        assertFalse(floating.isChecked());

        floating.performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("After watching the ad"));
        // Declining the notice leaves the switch off and starts no permission request.
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(floating.isChecked());
        assertNull(shadow.getNextStartedActivityForResult());

        ShadowSettings.setCanDrawOverlays(false);
        Intent request = askOverlay(main, floating);
        // A cancelled request while overlays are still refused keeps the setting at "N".
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("N", pref("floatingon"));
        assertFalse(floating.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are allowed, the returned result turns the setting on.
        shadow.receiveResult(askOverlay(main, floating), Activity.RESULT_OK, null);
        assertEquals("Y", pref("floatingon"));
        assertTrue(floating.isChecked());

        // The home floating switch is accepted here only because pop-up playback is now on.
        home.performClick();
        assertTrue(home.isChecked());
        assertEquals("Y", pref("sethomefloating"));
        home.performClick();
        assertEquals("N", pref("sethomefloating"));

        // The menu row opens a store search by a VIEW intent with a market URI.
        main.findViewById(R.id.llMenu2).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:selveTec", store.getDataString());
    }

    @Test
    public void storedWindowShowsOnlyWhenAllFourTimesAreSet() {
        // Only three of the four window values are stored, so the toggle shows checked but the
        // labels keep their placeholders.
        PrefUtil.setStringSharedPreference(app, "pushtimeon", "Y");
        PrefUtil.setIntSharedPreference(app, "pushtimestarth", 7);
        PrefUtil.setIntSharedPreference(app, "pushtimestartm", 5);
        PrefUtil.setIntSharedPreference(app, "pushtimeendh", 23);
        MainActivity main = main();
        assertTrue(((ToggleButton) main.findViewById(R.id.tbPushTimeSet)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llHiddenPushTime).getVisibility());
        assertEquals("Start time", ((TextView) main.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals("End time", ((TextView) main.findViewById(R.id.tvEndTime)).getText().toString());

        // Storing 0 for the end minute completes the window, so a stored zero counts as set and is
        // shown as "23:00".
        PrefUtil.setIntSharedPreference(app, "pushtimeendm", 0);
        MainActivity again = open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("07:05", ((TextView) again.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals("23:00", ((TextView) again.findViewById(R.id.tvEndTime)).getText().toString());
    }

    @Test
    public void homeFloatingRefusesWithoutPopUpPlayback() {
        MainActivity main = main();
        ToggleButton home = main.findViewById(R.id.tbHomeFloatingSet);
        home.performClick();
        assertFalse(home.isChecked());
        // An unset key reads back as the empty string, which shows the refused switch stored
        // nothing.
        assertEquals("", pref("sethomefloating"));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("You can use it after setting pop-up playback.", shadowOf(notice).getMessage().toString());
    }

    private static MainActivity main() {
        MainActivity main = startApp();
        // Each call takes one queued start; the loop ends when the queue is empty.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drops the launcher's start of MainActivity
        }
        return main;
    }

    private String pref(String key) {
        return PrefUtil.getStringSharedPreference(app, key);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the dialog's button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns pop-up playback on, confirms the notice and returns the permission request it started. */
    private static Intent askOverlay(MainActivity main, ToggleButton floating) {
        floating.performClick();
        // Confirming the notice is what starts the overlay permission request.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started =
                shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals("package:com.selvetec.krtube", started.intent.getDataString());
        // receiveResult later matches the result to this request by its intent, and the activity
        // handles it under this request code.
        assertEquals(7931, started.requestCode);
        return started.intent;
    }

    private static void setTime(MainActivity main, int row, int hour, int minute) {
        main.findViewById(row).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // The picker's time is set directly and then confirmed; idling lets the listener store the
        // values and update the label.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
