/*
 * Exercises ExoPlayerActivity on a screen 800 dp tall, starting from the intent that a Home row
 * tap sends. rowTap builds that intent, and ready waits for the loading overlay to hide. idleFor
 * advances the main looper's clock so the short test tones play out. field and position read the
 * private SimpleExoPlayer by reflection to check the playback time. replaceInCatalog edits
 * videos.tsv after the tap intent exists but before the player opens, so the player's stream
 * lookup sees the edit.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.selvetec.krtube.support.ListHelper;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.schabi.newpipe.extractor.stream.VideoStream;

@Config(qualifiers = "h800dp")
public class PlayerTest extends AppTestBase {

    /** The intent a tap on a row of the Home tab sends, once the app has loaded its first page. */
    static Intent rowTap(int row) {
        MainActivity main = startApp();
        RecyclerView rows = homeList(main);
        // The row must be bound before it can be clicked.
        idleUntil("the Home rows", () -> rows.findViewHolderForAdapterPosition(row) != null);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The activity a row tap starts is not launched here; only its intent is returned.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Waits until the player's loading overlay is gone: the item is ready or failed. */
    static void ready(ExoPlayerActivity a) {
        // The overlay hides both when the item is ready and when it fails, so callers check which
        // case happened.
        idleUntil("playback", () -> a.findViewById(R.id.llLoding).getVisibility() == View.GONE);
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test with the reflection error as its
            // cause.
            throw new AssertionError(e);
        }
    }

    static long position(Object owner) {
        // The owner must declare a field named player that holds a SimpleExoPlayer.
        return ((SimpleExoPlayer) field(owner, "player")).getCurrentPosition();
    }

    /** The highlighted row of the player's list (LTGRAY), checking that the others are white. */
    private static int playingRow(ExoPlayerActivity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Forces a measure and layout at the current size so that every row holder is rebound with
        // its latest background before being read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        int playing = -1;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // At most one row may be LTGRAY; the method returns -1 when none is.
            int colour = ((ColorDrawable) rv.findViewHolderForAdapterPosition(i).itemView.getBackground()).getColor();
            if (colour == Color.LTGRAY) {
                assertEquals(-1, playing);
                playing = i;
            } else {
                assertEquals(Color.WHITE, colour);
            }
        }
        return playing;
    }

    private void replaceInCatalog(String from, String to) throws Exception {
        File f = new File(catalog, "videos.tsv");
        Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    private static void tap(ExoPlayerActivity a, int row) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Throws if the row has no bound holder.
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void playsTheBestStreamOfTheTappedRowWithItsListAndControls() throws Exception {
        Intent intent = rowTap(0);
        // Row 2's best stream (720p) lasts 2 s here, its 360p 3 s; row 0's 720p lasts 3 s, 144p 1 s.
        replaceInCatalog("360p=tone3s.wav,720p=tone3s.wav", "360p=tone3s.wav,720p=tone2s.wav");
        // Starting the count at 2 makes this player bring it to 3 by the final back.
        Common.SHOW_VIDEO_CNT = 2;
        ExoPlayerActivity a = open(ExoPlayerActivity.class, intent);
        ready(a);
        assertEquals(0, playingRow(a));
        ToggleButton auto = a.findViewById(R.id.tbAutoSet);
        assertTrue(auto.isChecked());
        // Auto-advance is on by default; switching it off keeps row 0 after its end. The position
        // stops at 3000, the length of the 720p stream and not the 144p one.
        auto.performClick();
        idleFor(5000);
        assertEquals(3000, position(a));
        assertEquals(0, playingRow(a));

        tap(a, 2);
        // The overlay shows while the newly tapped row loads.
        assertEquals(View.VISIBLE, a.findViewById(R.id.llLoding).getVisibility());
        ready(a);
        assertEquals(2, playingRow(a));
        idleFor(5000);
        // 2000 ms equals row 2's edited 720p stream, not its 3 s 360p stream, so the highest
        // resolution was picked.
        assertEquals(2000, position(a));

        View player = a.findViewById(R.id.playerView);
        int height = player.getLayoutParams().height;
        // Fullscreen switches to landscape and a match-parent height; the first back only undoes
        // this and restores the earlier height.
        a.findViewById(R.id.exo_fullscreen_icon).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(height, player.getLayoutParams().height);

        // Third opened video: the interstitial was asked for, found no fill, so back just leaves.
        assertEquals(3, Common.SHOW_VIDEO_CNT);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Leaving the player resets the count to 0.
        assertEquals(0, Common.SHOW_VIDEO_CNT);
    }

    @Test
    public void extractionFailureShowsTheErrorDialogWhichCloses() throws Exception {
        Intent intent = rowTap(0);
        // Renaming row 0's id makes stream extraction for the tapped video fail.
        replaceInCatalog("mlnChart001\t", "gone\t");
        ExoPlayerActivity a = open(ExoPlayerActivity.class, intent);
        idleUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("영상 로딩에 실패하였습니다. 다시 시도해주세요.", shadowOf(dialog).getMessage().toString());
        // The overlay is hidden along with the error.
        assertEquals(View.GONE, a.findViewById(R.id.llLoding).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void endOfItemAdvancesStopsAtTheLastOrRepeatsAsToggled() {
        // Starting at row 1, the end of its 3 s item advances playback to row 2 on its own.
        ExoPlayerActivity a = open(ExoPlayerActivity.class, rowTap(1));
        ready(a);
        idleFor(3000);
        assertEquals(2, playingRow(a));
        ready(a);
        idleFor(3000);
        // Last item without repeat: stays ended there.
        assertEquals(View.GONE, a.findViewById(R.id.llLoding).getVisibility());
        assertEquals(2, playingRow(a));
        // Without repeat, the last item ends and stays at its 3000 ms end.
        assertEquals(3000, position(a));

        // With repeat on, the end of the last row wraps around to row 0.
        a.findViewById(R.id.tbRepeatSet).performClick();
        tap(a, 2);
        ready(a);
        idleFor(3000);
        assertEquals(0, playingRow(a));
        ready(a);
        // Auto-advance off with repeat on: the same item again.
        a.findViewById(R.id.tbAutoSet).performClick();
        idleFor(3000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llLoding).getVisibility());
        ready(a);
        assertEquals(0, playingRow(a));
        assertTrue(position(a) < 1000);
    }

    @Test
    public void sortStreamListOrdersByTheResolutionsNumber() {
        List<VideoStream> streams = new ArrayList<>();
        // The resolutions include frame-rate suffixes and an empty string.
        for (String r : new String[] {"360p", "1080p60", "144p", "", "1440p", "720p60"}) {
            streams.add(new VideoStream("http://www.youtube.com/media/" + r, r));
        }
        List<String> highFirst = Arrays.asList("1440p", "1080p60", "720p60", "360p", "144p", "");
        // false orders from highest to lowest, with the empty resolution last; true gives the
        // exact reverse.
        ListHelper.sortStreamList(streams, false);
        assertEquals(highFirst, resolutions(streams));
        ListHelper.sortStreamList(streams, true);
        List<String> lowFirst = new ArrayList<>(highFirst);
        java.util.Collections.reverse(lowFirst);
        assertEquals(lowFirst, resolutions(streams));
    }

    private static List<String> resolutions(List<VideoStream> streams) {
        List<String> out = new ArrayList<>();
        for (VideoStream s : streams) out.add(s.getResolution());
        return out;
    }
}
