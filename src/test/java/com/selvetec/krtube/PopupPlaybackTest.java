/*
 * Checks what happens when the player is left with Home while pop-up playback is on. The
 * sethomefloating preference picks FloatingViewService for Y or BackgroundViewService for N, and
 * that service then plays the handed list with the YouTube player library. leavePlayerWithHome
 * plays a row and returns the service intent that the player sent. run starts the service directly
 * and attaches a listener that appends to the states and lengths lists, which the tests then read.
 * JUnit builds a new test instance for each method, so those lists start empty in each test.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.floating.BackgroundViewService;
import com.selvetec.krtube.ui.floating.FloatingViewService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class PopupPlaybackTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Float> lengths = new ArrayList<>();
    private final List<PlayerState> states = new ArrayList<>();

    /** Plays Home row 1 for 2.5 s, presses Home with pop-up playback on; the service intent sent. */
    private Intent leavePlayerWithHome(String homeFloating) {
        // floatingon turns pop-up playback on, and sethomefloating chooses which service takes
        // over.
        PrefUtil.setStringSharedPreference(app, "floatingon", "Y");
        PrefUtil.setStringSharedPreference(app, "sethomefloating", homeFloating);
        ActivityController<ExoPlayerActivity> player =
                Robolectric.buildActivity(ExoPlayerActivity.class, PlayerTest.rowTap(1)).setup();
        PlayerTest.ready(player.get());
        PlayerTest.idleFor(2500);
        // userLeaving stands for the Home press that hands playback to the service.
        player.userLeaving();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The duration extra is the position in milliseconds at the moment of leaving; after 2500
        // ms of play it lies between 2500 and 3000.
        long at = sent.getLongExtra("duration", -1);
        assertTrue(at >= 2500 && at < 3000);
        // The player pauses there.
        PlayerTest.idleFor(5000);
        assertEquals(at, PlayerTest.position(player.get()));
        return sent;
    }

    /** Runs the service on the intent, recording what its YouTube player loads and reports. */
    private <T extends Service> T run(Class<T> type, Intent intent) {
        // Only create runs through the controller; the controller's start call would idle the
        // looper.
        T service = Robolectric.buildService(type, intent).create().get();
        // Not through the controller, which idles: the hook below must run right after the
        // player view hands out its player, before any load can answer.
        service.onStartCommand(intent, 0, 1);
        // The listener is posted rather than added at once, so it is attached after
        // onStartCommand's work but before the looper delivers any load reply.
        new Handler(Looper.getMainLooper()).post(() ->
                ((YouTubePlayer) PlayerTest.field(service, "mPlayer")).addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onStateChange(PlayerState state) {
                        states.add(state);
                    }

                    @Override
                    public void onVideoDuration(float duration) {
                        lengths.add(duration);
                    }
                }));
        // Returns once the first item is reported as PLAYING.
        idleUntil("the first video", () -> states.contains(PlayerState.PLAYING));
        return service;
    }

    @Test
    public void homeStartsThePopUpWhichPlaysTheListOnFromThere() {
        Intent sent = leavePlayerWithHome("Y");
        assertEquals(FloatingViewService.class.getName(), sent.getComponent().getClassName());
        ArrayList<ManageData> list = sent.getParcelableArrayListExtra("list");
        assertEquals(Arrays.asList("mlnChart001", "mlnBallad02", "mlnLive0003"),
                Arrays.asList(list.get(0).getVideoId(), list.get(1).getVideoId(), list.get(2).getVideoId()));
        // Position 1 is the tapped row; autoplay is on and repeat is off, as in the player.
        assertEquals(1, sent.getIntExtra("position", -1));
        assertTrue(sent.getBooleanExtra("autoplay", false));
        assertFalse(sent.getBooleanExtra("repeatplay", true));

        FloatingViewService service = run(FloatingViewService.class, sent);
        // A single length of 251 s is reported, the length of mlnBallad02.
        assertEquals(Arrays.asList(251f), lengths);
        // It goes on from the player's second 2: mlnBallad02 (251 s) ends 249 s later.
        PlayerTest.idleFor(248500);
        assertFalse(states.contains(PlayerState.ENDED));
        PlayerTest.idleFor(1000);
        assertTrue(states.contains(PlayerState.ENDED));
        idleUntil("the next video", () -> lengths.size() == 2);
        // The next item, mlnLive0003, reports a length of -1.
        assertEquals(-1f, lengths.get(1), 0);
        // Home pressed again hands the list on to the running player.
        service.onStartCommand(sent, 0, 2);
        idleUntil("the handed-on video", () -> lengths.size() == 3);
    }

    @Test
    public void homeWithoutHomeFloatingPlaysInTheBackgroundUnderNotificationControls() {
        Intent sent = leavePlayerWithHome("N");
        assertEquals(BackgroundViewService.class.getName(), sent.getComponent().getClassName());
        BackgroundViewService service = run(BackgroundViewService.class, sent);
        assertEquals(Arrays.asList(251f), lengths);

        View controls = notification(service);
        assertEquals("멜론 최신 발라드 모음", ((TextView) controls.findViewById(R.id.tvTitle)).getText().toString());
        // While playing, only the pause button is visible.
        assertEquals(View.GONE, controls.findViewById(R.id.ivPlay).getVisibility());
        controls.findViewById(R.id.ivPause).performClick();
        // Five minutes pass with the last state still PAUSED, so the clock did not play the video
        // on.
        PlayerTest.idleFor(300000);
        assertEquals(PlayerState.PAUSED, states.get(states.size() - 1));
        // The notification is fetched again because each call inflates a fresh copy of the views.
        controls = notification(service);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.ivPlay).getVisibility());
        controls.findViewById(R.id.ivPlay).performClick();
        // After play is pressed, 249.1 s is enough for the item to end.
        PlayerTest.idleFor(249100);
        assertTrue(states.contains(PlayerState.ENDED));
        idleUntil("the next video", () -> lengths.size() == 2);
        // The notification title switches to the next item.
        assertEquals("[LIVE] 멜론 최신 음악 24시간 라디오",
                ((TextView) notification(service).findViewById(R.id.tvTitle)).getText().toString());
        service.onStartCommand(sent, 0, 2);
        idleUntil("the handed-on video", () -> lengths.size() == 3);

        // The close button makes the service stop itself.
        notification(service).findViewById(R.id.ivClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithNoIntentStopsTheService() {
        for (Class<? extends Service> type : Arrays.asList(FloatingViewService.class, BackgroundViewService.class)) {
            // A sticky restart delivers a null intent, and each service is checked with one.
            assertTrue(DownloadPlaybackTest.stops(type, null));
        }
    }

    @Test
    public void belowOreoTheBackgroundNotificationGoesWithTheService() {
        leavesNoNotificationBelowOreo(BackgroundViewService.class);
    }

    /** Below Android O the service posts notification 6622 itself; it must go when the service does. */
    static void leavesNoNotificationBelowOreo(Class<? extends Service> type) {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the device runs API 25; the finally block restores the real value so that other
        // tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type).create();
            // Notification 6622 exists right after create and is gone after destroy.
            assertNotNull(shadowOf(manager).getNotification(6622));
            service.destroy();
            assertNull(shadowOf(manager).getNotification(6622));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The service's notification as shown, with its buttons live. */
    static View notification(Service service) {
        // apply inflates the notification's RemoteViews into new views with the service as
        // context, so their click intents fire when performClick is called.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(service, new FrameLayout(service));
    }
}
