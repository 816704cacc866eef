/*
 * Tests the My tab's Download page. The two files copied into the external "FastTube" folder must
 * appear as rows. With pop-up playback off, a tap only toasts. With it on, each tap starts the
 * service that fits the file type, passing the row's position. Detaching and reattaching the My
 * tab fragment must keep its two pages.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.floating.BackgroundViewService2;
import com.selvetec.krtube.ui.floating.FloatingViewService2;
import com.selvetec.krtube.ui.fragment.RecordListFragment;
import com.selvetec.krtube.ui.fragment.TabBaseFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTabTest extends AppTestBase {

    @Test
    public void listsTheDownloadedFilesAndPlaysThemWhenPopUpPlaybackIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "FastTube");
        dir.mkdirs();
        // Tone clips are copied under video and audio extensions; the page lists them by their
        // file names.
        Files.copy(new File(catalog, "media/tone1s.wav").toPath(), new File(dir, "clip.mp4").toPath());
        Files.copy(new File(catalog, "media/tone2s.wav").toPath(), new File(dir, "song.mp3").toPath());
        // Pop-up playback starts off, so the first tap must be refused.
        PrefUtil.setStringSharedPreference(app, "floatingon", "N");

        MainActivity main = startApp();
        RecyclerView list = myTabPage(main, 1, RecordListFragment.class).getView().findViewById(R.id.recyclerView);
        // Waits for both rows to be counted, the layout pass to finish and the second row to be
        // bound, so both view holders exist.
        idleUntil("the files", () -> list.getAdapter().getItemCount() == 2 && !list.isLayoutRequested()
                && list.findViewHolderForAdapterPosition(1) != null);
        // A sorted set makes the check independent of the folder's listing order.
        Set<String> titles = new TreeSet<>();
        for (int i = 0; i < 2; i++) titles.add(title(list, i));
        assertEquals(Set.of("clip.mp4", "song.mp3"), titles);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("You can use it after setting pop-up playback.", ShadowToast.getTextOfLatestToast());
        // The refusal must start no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        PrefUtil.setStringSharedPreference(app, "floatingon", "Y");
        for (int i = 0; i < 2; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent started = shadowOf(app).getNextStartedService();
            // The row's extension picks the expected service: .mp3 goes to the background service,
            // anything else to the pop-up one.
            Class<?> service = title(list, i).endsWith(".mp3") ? BackgroundViewService2.class : FloatingViewService2.class;
            assertEquals(service.getName(), started.getComponent().getClassName());
            assertEquals(i, started.getIntExtra("position", -1));
        }

        // The My tab's view made again, as on a return from the back stack, keeps its two pages.
        TabBaseFragment my = page(main.getSupportFragmentManager().getFragments(), TabBaseFragment.class);
        // Detach then attach rebuilds the fragment's view, as on a return from the back stack.
        main.getSupportFragmentManager().beginTransaction().detach(my).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(my).commitNow();
        assertEquals(2, ((ViewPager) my.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    /**
     * Reads the row already bound at position i without scrolling, so callers first wait for both
     * rows to be laid out.
     */
    private static String title(RecyclerView list, int i) {
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString();
    }
}
