package com.selvetec.krtube;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.fragment.MainFragment;
import com.selvetec.krtube.ui.fragment.TabBaseFragment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs each test against the stand-in server on a copy of the sample catalog (tests may change the
 * copy), with the app's database folder in place as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File catalog;
    protected StandInServer server;

    @Before
    public void startServer() throws IOException {
        catalog = tmp.newFolder("catalog");
        Path from = new File("stubs/catalog").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = catalog.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = StandInServer.start(catalog);
        server.pointProxyHere();
        File databases = new File("/data/data/com.selvetec.krtube/databases");
        databases.mkdirs();
        new File(databases, "ganseok5st.db").delete();
        Common.SHOW_VIDEO_CNT = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, letting worker threads answer, until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        idleUntil("an activity start", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the app from its launcher and returns MainActivity once IntroActivity opened it. */
    protected static MainActivity startApp() {
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = nextStarted();
        assertNotNull(next);
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Waits for the page's worker to finish its list (the spinner hides before the adapter is
     * notified), so that no layout runs over a list changed but not yet notified.
     */
    protected static void loaded(RecyclerView list) {
        View spinner = ((View) list.getParent()).findViewById(R.id.pb_loading);
        idleUntil("the page's load", () -> spinner.getVisibility() == View.GONE);
    }

    /** The fragment of the given type among a pager's pages. */
    protected static <T extends Fragment> T page(List<Fragment> pages, Class<T> type) {
        for (Fragment f : pages) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The Home tab's list. */
    protected static RecyclerView homeList(MainActivity main) {
        return page(main.getSupportFragmentManager().getFragments(), MainFragment.class).getView()
                .findViewById(R.id.recyclerView);
    }

    /** Opens the My tab and its page at index (0 bookmarks, 1 downloads), and returns that page. */
    protected static <T extends Fragment> T myTabPage(MainActivity main, int index, Class<T> type) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        TabBaseFragment my = page(main.getSupportFragmentManager().getFragments(), TabBaseFragment.class);
        ((ViewPager) my.getView().findViewById(R.id.viewpager)).setCurrentItem(index);
        return page(my.getChildFragmentManager().getFragments(), type);
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
