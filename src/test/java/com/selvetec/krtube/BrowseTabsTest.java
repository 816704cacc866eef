package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.FirstParsingUtil;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.ExoPlayerActivity;
import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.ParsingChannelActivity;
import com.selvetec.krtube.ui.ParsingPlaylistActivity;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Home, channel and playlist tabs and the screens they open; a short window so 3 rows overflow. */
@Config(qualifiers = "w320dp-h280dp")
public class BrowseTabsTest extends AppTestBase {

    @Test
    public void homeShowsTheFirstSearchAndAppendsPagesUntilTheLast() throws Exception {
        RecyclerView rv = list(startApp(), 0);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("멜론 최신 인기차트 TOP 100 연속듣기", title(rv, 0));
        int[] announced = announced(rv);
        scrollToEnd(rv);
        onlyAnnouncedRows(rv, announced);
        loaded(rv);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("멜론 최신 힙합 HIPHOP 플레이리스트", title(rv, 4));

        // A further match now exists on the site; the app, told there is no next page, must not ask.
        Files.write(new File(catalog, "videos.tsv").toPath(), ("newMelon09\t멜론 최신 추가곡\tUCmelonmusic\t\t10\t100"
                + "\tred.png\t360p=tone1s.wav\t128=tone1s.wav\tno\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        scrollToEnd(rv);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, rv.getAdapter().getItemCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Two searches in a row: the first's fetch ends before the second clears, and each listener keeps its own list.
        List<List<ManageData>> handed = new ArrayList<>();
        for (String keyword : new String[] {"멜론 최신", "힙합"}) {
            FirstParsingUtil.INSTANCE.searchQueryVideo(keyword, data -> {
                synchronized (handed) {
                    handed.add(data);
                }
            });
        }
        idleUntil("both searches", () -> handed.size() == 2);
        assertEquals(3, handed.get(0).size());
        assertEquals(List.of("멜론 최신 힙합 HIPHOP 플레이리스트"),
                FirstParsingUtil.INSTANCE.getData().stream().map(ManageData::getTitle).toList());
    }

    @Test
    public void leavingWhileTabsStillLoadCrashesNothing() throws Exception {
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        Robolectric.buildActivity(IntroActivity.class).setup();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        // Home's search and the playlist tab's wait on a site that answers only once the screen is gone, and then
        // fails all 4 tries of each.
        try (ServerSocket site = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            site.setSoTimeout(20000);
            System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
            ((SearchView) main.get().findViewById(R.id.searchViewN)).setQuery("힙합", true);
            tab(main.get(), 2);
            List<Socket> asked = new ArrayList<>(List.of(site.accept(), site.accept()));
            main.pause().stop().destroy();
            for (int i = 0; i < 8; i++) {
                try (Socket request = i < 2 ? asked.get(i) : site.accept()) {
                    InputStream in = request.getInputStream();
                    for (int end = 0; end < 4; ) end = in.read() == "\r\n\r\n".charAt(end) ? end + 1 : 0;
                    request.getOutputStream().write("HTTP/1.1 500 Down\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
                }
            }
            Thread.sleep(500);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void homeShowsTrendingWhenNoKeywordIsStored() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = nextStarted();
        // The intro always stores a keyword and leaves its results; the state without either is set here.
        PrefUtil.setStringSharedPreference(RuntimeEnvironment.getApplication(), "keyword", "");
        FirstParsingUtil.INSTANCE.getData().clear();
        MainActivity main = open(MainActivity.class, next);
        RecyclerView rv = list(main, 0);
        assertEquals(0, rv.getAdapter().getItemCount());
        int[] announced = announced(rv);
        tab(main, 1);
        tab(main, 0);
        onlyAnnouncedRows(rv, announced);
        loaded(rv);
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("Morning Jazz Piano", title(rv, 3));
    }

    @Test
    public void channelTabPagesAndOpensAChannelWhoseVideosPageAndPlay() throws Exception {
        pagesAndPlays(pagesAndOpensFirstRow(1, "재즈앤힙합", ParsingChannelActivity.class, "UCmelonmusic"),
                "멜론뮤직", "Cooking at Home");
    }

    @Test
    public void playlistTabPagesAndOpensAPlaylistWhoseVideosPageAndPlay() throws Exception {
        pagesAndPlays(pagesAndOpensFirstRow(2, "멜론 최신 힙합 모음", ParsingPlaylistActivity.class, "PLmelonTop100"),
                "멜론 최신 차트 TOP 100", "멜론 최신 힙합 HIPHOP 플레이리스트");
    }

    /** The tab's 4 results in two pages, and a tap on the first opening its screen for the id. */
    private Activity pagesAndOpensFirstRow(int page, String fourth, Class<? extends Activity> screenType, String id)
            throws Exception {
        MainActivity main = startApp();
        tab(main, page);
        RecyclerView rv = list(main, page);
        loaded(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        nextPageAfterAFailure(rv);
        assertEquals(fourth, title(rv, 3));
        title(rv, 0);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent screen = nextStarted();
        assertEquals(screenType.getName(), screen.getComponent().getClassName());
        assertEquals(id, screen.getStringExtra("channel"));
        return open(screenType, screen);
    }

    /** The screen's header, its 4 videos in two pages, and a tap on the last one starting the player. */
    private void pagesAndPlays(Activity screen, String header, String last) throws Exception {
        assertEquals(header, ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView rv = screen.findViewById(R.id.recyclerView);
        loaded(rv);
        assertEquals(3, rv.getAdapter().getItemCount());
        nextPageAfterAFailure(rv);
        assertEquals(last, title(rv, 3));
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent play = nextStarted();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("position", -1));
        assertEquals(4, ((List<?>) play.getSerializableExtra("list")).size());
    }

    /**
     * A next page that fails its 4 tries gives "Try again" and leaves the list scrolling on: once the site answers
     * again, the next scroll to the end loads the 4th row.
     */
    private void nextPageAfterAFailure(RecyclerView rv) throws Exception {
        Path tsv = new File(catalog, "channels.tsv").toPath();
        byte[] good = Files.readAllBytes(tsv);
        Files.write(tsv, "broken\trow\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        ShadowToast.reset();
        scrollToEnd(rv);
        idleUntil("the error", () -> "Try again".equals(ShadowToast.getTextOfLatestToast()));
        loaded(rv);
        Files.write(tsv, good);
        int[] announced = announced(rv);
        scrollToEnd(rv);
        onlyAnnouncedRows(rv, announced);
        loaded(rv);
        assertEquals(4, rv.getAdapter().getItemCount());
    }

    /** The row count the adapter last announced to the list, kept up to date. */
    private static int[] announced(RecyclerView rv) {
        int[] announced = {rv.getAdapter().getItemCount()};
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                announced[0] = rv.getAdapter().getItemCount();
            }
        });
        return announced;
    }

    /** While the main thread waits, a page fetched meanwhile stays out of the list: rows change only with a notice on it. */
    private static void onlyAnnouncedRows(RecyclerView rv, int[] announced) throws InterruptedException {
        Thread.sleep(1000);
        assertEquals(announced[0], rv.getAdapter().getItemCount());
    }

    private static void tab(Activity main, int page) {
        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(FragmentActivity main, int page) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page)
                .getView().findViewById(R.id.recyclerView);
    }

    /** The title shown in the row, once the list is scrolled to it; null while the row isn't laid out. */
    static String title(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(position);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Scrolls down from the top as a user would, so the list's scroll listener sees it settle at the end; the main
     * thread stops there, before the page it asks for can be shown.
     */
    private static void scrollToEnd(RecyclerView rv) {
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        for (int frame = 0; frame < 300; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) return;
        }
    }
}
