/*
 * Tests playback of files copied into the external "FastTube" folder. A tapped .mp4 row in the
 * Download tab starts the pop-up service, which goes on to the next listed file. The .mp3 row
 * starts the background service, whose notification controls pause and resume playback. Either
 * service stops itself when it has nothing to play. Service intents are taken from the
 * application's started-service queue and the services are built by hand with Robolectric. record
 * hooks a listener into a service's player, filling lengths with each item's READY-to-ENDED
 * seconds, and runUntil waits on that while advancing the clock.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.floating.BackgroundViewService2;
import com.selvetec.krtube.ui.floating.FloatingViewService2;
import com.selvetec.krtube.ui.fragment.RecordListFragment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadPlaybackTest extends AppTestBase {
    /**
     * Application context used for the preference writes and the hand-made service intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /** Per played item, the seconds from READY to ENDED. */
    private final List<Long> lengths = new ArrayList<>();

    /**
     * Expected play length of a copied file, chosen by its first letter: a.mp4 holds tone3s so 3,
     * b.mp4 holds tone1s so 1, and anything else (c.mp3, from tone2s) 2. Keying on the name keeps
     * this right whatever order the folder lists the files in.
     */
    private static long seconds(String name) {
        return name.startsWith("a") ? 3 : name.startsWith("b") ? 1 : 2;
    }

    @Test
    public void downloadedFilesPlayFromTheTappedRowInThePopUpOrTheBackground() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "FastTube");
        folder.mkdirs();
        // media[i] is copied to files[i], so two files are .mp4 rows and one is the .mp3 row.
        String[] media = {"tone3s.wav", "tone1s.wav", "tone2s.wav"};
        String[] files = {"a.mp4", "b.mp4", "c.mp3"};
        for (int i = 0; i < 3; i++) {
            Files.copy(new File(catalog, "media/" + media[i]).toPath(), new File(folder, files[i]).toPath());
        }
        // The services index the folder's own listing, as the Download tab does.
        List<String> listed = Arrays.asList(folder.list());
        // p is an .mp4 row, 0 or 1: if the listing starts with the .mp3, the first .mp4 is at 1.
        // With three files, a next item at p + 1 always exists.
        int p = listed.get(0).endsWith(".mp4") ? 0 : 1;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With "floatingon" at "Y", a tap starts a service instead of showing the pop-up-playback
        // toast checked in DownloadTabTest.
        PrefUtil.setStringSharedPreference(app, "floatingon", "Y");
        RecyclerView rows = downloadTab();

        rows.findViewHolderForAdapterPosition(p).itemView.performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingViewService2.class.getName(), sent.getComponent().getClassName());
        assertEquals(p, sent.getIntExtra("position", -1));
        sent.putExtra("autoplay", true);
        ServiceController<FloatingViewService2> popup = Robolectric.buildService(FloatingViewService2.class, sent).create();
        // The listener goes on the player before startCommand, so it is already attached when the
        // first item reaches READY.
        record(popup.get());
        popup.startCommand(0, 1);
        // Waits for two ENDED events, that is, the tapped file and the one after it.
        runUntil(() -> lengths.size() >= 2);
        // For example, a listing of a.mp4, b.mp4, c.mp3 gives p = 0 and expects [3, 1]; the order
        // proves playback moved on to the next listed file.
        assertEquals(Arrays.asList(seconds(listed.get(p)), seconds(listed.get(p + 1))), lengths.subList(0, 2));
        // "Back to the app" on a fresh start, with no player screen open, reopens the app from its start.
        ((View) PlayerTest.field(popup.get(), "onTopView")).findViewById(R.id.ivBack).performClick();
        Intent back = nextStarted();
        assertEquals(IntroActivity.class.getName(), back.getComponent().getClassName());
        // Setting up the intro it reopened must lead on to MainActivity, the launch path of a
        // normal start.
        Robolectric.buildActivity(IntroActivity.class, back).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The row is found by name because the listing order of the folder is not fixed.
        rows.findViewHolderForAdapterPosition(listed.indexOf("c.mp3")).itemView.performClick();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundViewService2.class.getName(), sent.getComponent().getClassName());
        BackgroundViewService2 background = Robolectric.buildService(BackgroundViewService2.class, sent).create().startCommand(0, 1).get();
        View controls = PopupPlaybackTest.notification(background);
        assertEquals("c.mp3", ((TextView) controls.findViewById(R.id.tvTitle)).getText().toString());
        controls.findViewById(R.id.ivPause).performClick();
        // A position unchanged after 5 seconds of player time shows that pause held.
        long at = PlayerTest.position(background);
        PlayerTest.idleFor(5000);
        assertEquals(at, PlayerTest.position(background));
        controls = PopupPlaybackTest.notification(background);
        assertEquals(View.VISIBLE, controls.findViewById(R.id.ivPlay).getVisibility());
        controls.findViewById(R.id.ivPlay).performClick();
        // The 2-second clip must resume from the pause, reach its end at 2000 ms and stay there.
        runUntil(() -> PlayerTest.position(background) == 2000);
        PlayerTest.idleFor(5000);
        assertEquals(2000, PlayerTest.position(background));
    }

    @Test
    public void withNothingToPlayTheServicesStop() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "FastTube");
        for (Class<? extends Service> type : Arrays.asList(FloatingViewService2.class, BackgroundViewService2.class)) {
            // A sticky restart brings no intent; a tap's position names no file when there's no
            // folder, or when the folder can't be listed (here a file in its place).
            Intent tap = new Intent(app, type).putExtra("position", 0);
            // A null intent is what a sticky restart delivers.
            assertTrue(stops(type, null));
            assertTrue(stops(type, tap));
            // assertTrue confirms no folder existed, so the new empty file now blocks the folder's
            // listing.
            assertTrue(folder.createNewFile());
            assertTrue(stops(type, tap));
            // The file is removed so the next service type starts again with no folder.
            assertTrue(folder.delete());
        }
    }

    @Test
    public void belowOreoTheBackgroundNotificationGoesWithTheService() {
        PopupPlaybackTest.leavesNoNotificationBelowOreo(BackgroundViewService2.class);
    }

    /** Whether the service, started on the intent, stopped itself. */
    static boolean stops(Class<? extends Service> type, Intent intent) {
        // A fresh service is built for each call and onStartCommand is called directly, so a null
        // intent can be passed.
        Service service = Robolectric.buildService(type).create().get();
        service.onStartCommand(intent, 0, 1);
        return shadowOf(service).isStoppedBySelf();
    }

    /** MainActivity's My tab, its Download page, once it lists the folder. */
    private RecyclerView downloadTab() {
        MainActivity main = startApp();
        RecyclerView rows = myTabPage(main, 1, RecordListFragment.class).getView().findViewById(R.id.recyclerView);
        // Row 2 bound means all three copied files are laid out before the caller taps any of
        // them.
        idleUntil("the downloaded rows", () -> rows.findViewHolderForAdapterPosition(2) != null);
        return rows;
    }

    private void record(Service service) {
        // One-element array so the handler can update the READY time it shares between events.
        long[] readyAt = {0};
        ((SimpleExoPlayer) PlayerTest.field(service, "player")).addListener((Player.EventListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Player.EventListener.class}, (proxy, m, args) -> {
                    // A dynamic proxy implements Player.EventListener; only onPlayerStateChanged
                    // is acted on, with args[1] as the playback state. Every other call returns
                    // null.
                    if (m.getName().equals("onPlayerStateChanged") && (int) args[1] == Player.STATE_READY) {
                        readyAt[0] = SystemClock.uptimeMillis();
                    } else if (m.getName().equals("onPlayerStateChanged") && (int) args[1] == Player.STATE_ENDED) {
                        // Rounded to whole seconds, so 2960 ms of clock time counts as 3.
                        lengths.add(Math.round((SystemClock.uptimeMillis() - readyAt[0]) / 1000.0));
                    }
                    return null;
                }));
    }

    /** Lets playback time pass, while files are read on other threads, until the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier condition) {
        // Each check first advances the player clock by 50 ms, so playback time moves while
        // idleUntil waits for reads on other threads.
        idleUntil("playback", () -> {
            PlayerTest.idleFor(50);
            return condition.getAsBoolean();
        });
    }
}
