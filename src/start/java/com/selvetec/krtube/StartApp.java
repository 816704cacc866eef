package com.selvetec.krtube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.fragment.MainFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start command: the app as its launcher starts it, IntroActivity under Robolectric,
 * talking to the stand-in server (catalog: -Dcatalog=folder, default stubs/catalog). Idles until
 * MainActivity shows its first page, prints its rows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File(System.getProperty("catalog", "stubs/catalog")));
        server.pointProxyHere();
        // The app opens its database by the absolute path a device gives it.
        new File("/data/data/com.selvetec.krtube/databases").mkdirs();
        try {
            Robolectric.buildActivity(IntroActivity.class).setup();
            Intent next = null;
            for (long end = System.currentTimeMillis() + 30000; next == null; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("IntroActivity did not open MainActivity");
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = null;
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                    if (page instanceof MainFragment) list = page.getView().findViewById(R.id.recyclerView);
                }
                if (list != null && list.getChildCount() > 0) break;
            }
            System.out.println("MainActivity, first page:");
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.tvAuthor) + " | "
                        + text(row, R.id.tvHits) + " | " + text(row, R.id.tvPlayTime));
            }
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}
