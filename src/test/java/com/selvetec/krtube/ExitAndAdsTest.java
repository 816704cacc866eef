/*
 * Drives MainActivity under Robolectric to check two things: the back-button path from the open
 * drawer to the exit dialog, and which banner view ends up attached to rlMain. The back test opens
 * the drawer with the menu icon. It then uses back() to raise and fetch the exit dialog and
 * press() to click one of its buttons and read its label, so each step sees the state the step
 * before it left. The banner test builds MainActivity twice through createMain. The first run uses
 * the catalog settings as they are, and the second runs after the f_banner entry has been blanked.
 * Each helper turns the main looper so that posted work has run before the assertions.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.ads.AdView;
import com.fsn.cauly.CaulyAdView;
import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ExitAndAdsTest extends AppTestBase {

    @Test
    public void backClosesTheDrawerThenAsksToExit() {
        MainActivity main = startApp();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.ivMenu).performClick();
        // The drawer opens by animation, so without drawn frames isDrawerOpen would still report
        // it closed.
        frames(main);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // With the drawer open, back only closes it and shows no dialog, so the exit dialog needs
        // a second back.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertNull(ShadowDialog.getLatestDialog());

        AlertDialog exit = back(main);
        ArrayList<View> title = new ArrayList<>();
        exit.getWindow().getDecorView().findViewsWithText(title, "Do you want to exit the app?",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        // The exit dialog carries no ad container.
        assertNull(exit.findViewById(R.id.rlAdParent));
        assertEquals("Write a review", press(exit, DialogInterface.BUTTON_NEUTRAL));
        // The neutral button starts a VIEW intent to the store page for the app's own package.
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.selvetec.krtube", review.getDataString());

        // The earlier dialog was dismissed by its button, so each back() call must show a fresh
        // one.
        exit = back(main);
        assertEquals("Cancel", press(exit, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(exit.isShowing());
        // Cancel only dismisses the dialog, while the Confirm press below finishes the activity.
        assertFalse(main.isFinishing());
        assertEquals("Confirm", press(back(main), DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerFallsBackFromFacebookToCauly() throws IOException {
        ActivityController<MainActivity> first = createMain();
        assertEquals("placeholder-fb-banner", Common.FB_BANNER_AD_ID);
        ViewGroup rlMain = first.get().findViewById(R.id.rlMain);
        // Right after create no Cauly banner is attached yet; it appears only once start, resume
        // and the queued work have run.
        assertEquals(0, banners(rlMain, CaulyAdView.class));
        first.start().resume().visible();
        idle();
        assertEquals(1, banners(rlMain, CaulyAdView.class));
        // The banner is added as the last child of rlMain, above the earlier children.
        assertTrue(rlMain.getChildAt(rlMain.getChildCount() - 1) instanceof CaulyAdView);
        assertEquals(0, banners(rlMain, AdView.class));

        File settings = new File(catalog, "settings.properties");
        String text = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        // Blanks the Facebook banner id so that the second start reads an empty one into Common.
        Files.write(settings.toPath(), text.replace("f_banner=placeholder-fb-banner", "f_banner=")
                .getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> second = createMain();
        assertEquals("", Common.FB_BANNER_AD_ID);
        rlMain = second.get().findViewById(R.id.rlMain);
        // With an empty Facebook id the Cauly banner is already the last child right after create,
        // whereas in the first run it came only after start and idle.
        assertTrue(rlMain.getChildAt(rlMain.getChildCount() - 1) instanceof CaulyAdView);
        second.start().resume().visible();
        idle();
        // Resuming does not add a second Cauly banner.
        assertEquals(1, banners(rlMain, CaulyAdView.class));
        assertEquals(0, banners(rlMain, AdView.class));
    }

    /** MainActivity as IntroActivity opens it, created but with its posted work not yet run. */
    private static ActivityController<MainActivity> createMain() {
        // Running IntroActivity performs the startup, and its next started intent gives
        // MainActivity the same extras a real launch would.
        Robolectric.buildActivity(IntroActivity.class).setup();
        return Robolectric.buildActivity(MainActivity.class, nextStarted()).create();
    }

    /**
     * Counts only direct children of parent; nested views of the type are not seen.
     */
    private static int banners(ViewGroup parent, Class<?> type) {
        int n = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChildAt(i))) n++;
        }
        return n;
    }

    /**
     * Fails the test if back produced no showing dialog, because getLatestDialog would otherwise
     * return an older one.
     */
    private static AlertDialog back(MainActivity main) {
        main.onBackPressed();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns the label of the clicked button, so callers can confirm which button the constant
     * picked.
     */
    private static String press(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        button.performClick();
        idle();
        return button.getText().toString();
    }

    /** Lets the drawer slide: runs a second of frames, drawing the window on each as the display would. */
    private static void frames(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        // The bitmap is sized to the laid-out decor view; createBitmap rejects a width or height
        // of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms advance the clock by 960 ms, about one second of display frames.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Runs only the tasks already due on the main looper; delayed ones wait for the clock to
     * advance.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
