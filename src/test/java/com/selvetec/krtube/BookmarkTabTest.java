package com.selvetec.krtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.fragment.FavorFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BookmarkTabTest extends AppTestBase {
    private static final String CHART = "멜론 최신 인기차트 TOP 100 연속듣기";
    private static final String BALLAD = "멜론 최신 발라드 모음";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static View row(RecyclerView list, int i) {
        idleUntil("row " + i, () -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested()
                && list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Starts the app, stores the first n Home rows as favourites and opens the My tab's Bookmark page. */
    private FavorFragment bookmarks(int n) {
        main = startApp();
        RecyclerView home = homeList(main);
        for (int i = 0; i < n; i++) row(home, i).findViewById(R.id.ivFavor).performClick();
        FavorFragment favor = myTabPage(main, 0, FavorFragment.class);
        RecyclerView list = favor.getView().findViewById(R.id.recyclerView);
        idleUntil("the bookmarks", () -> list.getAdapter().getItemCount() == n);
        return favor;
    }

    private void tap(FavorFragment favor, int id) {
        favor.getView().findViewById(id).performClick();
        shadowOf(main.getMainLooper()).idle();
    }

    @Test
    public void selectAllPlaysAndDownloadsTheSelectionAsVideoThenAudio() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavorFragment favor = bookmarks(2);
        View root = favor.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnDown).getVisibility());

        tap(favor, R.id.btnSelect);
        tap(favor, R.id.btnPlay);
        Intent play = nextStarted();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra("position", -1));
        List<String> ids = new ArrayList<>();
        for (Object m : (ArrayList<?>) play.getSerializableExtra("list")) ids.add(((ManageData) m).getVideoId());
        assertEquals(List.of("mlnChart001", "mlnBallad02"), ids);

        List<String> progress = progressTexts(favor);
        File dir = new File(Environment.getExternalStorageDirectory(), "FastTube");
        Path tsv = catalog.toPath().resolve("videos.tsv");
        Files.writeString(tsv, Files.readString(tsv).replace("48=tone1s.wav,128=tone2s.wav\tyes",
                "128=tone2s.wav,160=tone3s.wav\tyes"));
        download(favor, 0, new File(dir, BALLAD + ".mp4"));
        assertTrue(progress.contains("2 / 2 KB (1/2)"));
        assertTrue(progress.contains("3.95 / 3.95 KB (2/2)"));
        assertEquals("", progress.get(progress.size() - 1));
        assertEquals(View.GONE, root.findViewById(R.id.llProgress).getVisibility());
        assertMedia("tone1s.wav", new File(dir, CHART + ".mp4"));
        assertMedia("tone2s.wav", new File(dir, BALLAD + ".mp4"));

        progress.clear();
        download(favor, 1, new File(dir, BALLAD + ".mp3"));
        assertTrue(progress.contains("3.95 / 3.95 KB (1/2)"));
        assertTrue(progress.contains("3.95 / 3.95 KB (2/2)"));
        assertMedia("tone2s.wav", new File(dir, CHART + ".mp3"));
        assertMedia("tone2s.wav", new File(dir, BALLAD + ".mp3"));
        assertEquals(4, dir.list().length);
    }

    private static List<String> progressTexts(FavorFragment favor) {
        List<String> progress = new ArrayList<>();
        ((TextView) favor.getView().findViewById(R.id.tvProgress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        return progress;
    }

    @Test
    public void aFailedDownloadIsSkippedAndTheNextBatchCountsFromOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavorFragment favor = bookmarks(2);
        tap(favor, R.id.btnSelect);
        List<String> progress = progressTexts(favor);
        File media = new File(catalog, "media/tone1s.wav");
        File hidden = new File(catalog, "hidden.wav");
        assertTrue(media.renameTo(hidden));
        File dir = new File(Environment.getExternalStorageDirectory(), "FastTube");
        download(favor, 0, new File(dir, BALLAD + ".mp4"));
        assertTrue(progress.toString(), progress.contains("3.95 / 3.95 KB (2/2)"));

        assertTrue(hidden.renameTo(media));
        progress.clear();
        download(favor, 0, new File(dir, CHART + ".mp4"));
        assertTrue(progress.toString(), progress.contains("2 / 2 KB (1/2)"));
    }

    @Test
    public void playDuringADownloadLeavesItsQueue() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavorFragment favor = bookmarks(2);
        View root = favor.getView();
        tap(favor, R.id.btnSelect);
        tap(favor, R.id.btnDown);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        root.findViewById(R.id.btnSelect).performClick();
        root.findViewById(R.id.btnPlay).performClick();
        assertEquals("Select videos", ShadowToast.getTextOfLatestToast());
        File last = new File(Environment.getExternalStorageDirectory(), "FastTube/" + BALLAD + ".mp4");
        idleUntil("the downloads", () -> last.length() > 0 && root.findViewById(R.id.llProgress).getVisibility() == View.GONE);
    }

    private void download(FavorFragment favor, int item, File last) {
        tap(favor, R.id.btnDown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Video(mp4)", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Audio(mp3)", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(item);
        View panel = favor.getView().findViewById(R.id.llProgress);
        idleUntil("the downloads", () -> last.length() > 0 && panel.getVisibility() == View.GONE);
    }

    private void assertMedia(String media, File file) throws Exception {
        assertArrayEquals(file.getName(), Files.readAllBytes(new File(catalog, "media/" + media).toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void nothingSelectedGivesSelectVideos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavorFragment favor = bookmarks(1);
        tap(favor, R.id.btnPlay);
        assertEquals("Select videos", ShadowToast.getTextOfLatestToast());
        tap(favor, R.id.btnSelect);
        tap(favor, R.id.btnSelect);
        ShadowToast.reset();
        tap(favor, R.id.btnDown);
        assertEquals("Select videos", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storageAccessIsRequestedWhenNotGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FavorFragment favor = bookmarks(1);
        assertNull(shadowOf(main).getLastRequestedPermission());
        tap(favor, R.id.btnSelect);
        tap(favor, R.id.btnDown);
        ShadowActivity.PermissionsRequest bookmark = shadowOf(main).getLastRequestedPermission();
        assertStorageRequest(bookmark);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((ViewPager) favor.getParentFragment().getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(main.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest records = shadowOf(main).getLastRequestedPermission();
        assertNotSame(bookmark, records);
        assertStorageRequest(records);
    }

    private static void assertStorageRequest(ShadowActivity.PermissionsRequest request) {
        assertEquals(9997, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void byteCalculationScalesToTheUnit() {
        FavorFragment favor = bookmarks(0);
        assertEquals("0", favor.byteCalculation("0", true));
        assertEquals("0 bytes", favor.byteCalculation("0", false));
        assertEquals("1,023 bytes", favor.byteCalculation("1023", false));
        assertEquals("1 KB", favor.byteCalculation("1024", false));
        assertEquals("1.5", favor.byteCalculation("1536", true));
        assertEquals("1.5 MB", favor.byteCalculation("1572864", false));
        assertEquals("2.25 GB", favor.byteCalculation(String.valueOf(9L << 28), false));
        assertEquals("1 TB", favor.byteCalculation(String.valueOf(1L << 40), false));
        assertEquals("3 PB", favor.byteCalculation(String.valueOf(3L << 50), false));
    }
}
