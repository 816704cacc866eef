/*
 * Covers IntroActivity's branches other than the normal start: a higher server app version, a
 * broken search catalog, ads still pending after the search, and a missing settings file. The
 * start writes static fields of Common and these tests change them too. So before and after each
 * test, every non-final public field is copied from a Common class loaded through the system class
 * loader. Each test edits the catalog files before it builds the activity, because the start reads
 * them at that point.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.selvetec.krtube.support.FirstParsingUtil;
import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class IntroRulesTest extends AppTestBase {

    /** Common as a fresh start has it, whatever other tests in this JVM left (and this class leaves). */
    @Before
    @After
    public void commonAsAtAFreshStart() throws Exception {
        // Passing true initialises this copy of Common, so its static fields hold the values its
        // initialisers give them.
        Class<?> fresh = Class.forName(Common.class.getName(), true, ClassLoader.getSystemClassLoader());
        for (Field f : Common.class.getFields()) {
            // Final fields are skipped, since Field.set on a static final field throws.
            if (!Modifier.isFinal(f.getModifiers())) f.set(null, fresh.getField(f.getName()).get(null));
        }
    }

    @Test
    public void serverVersionAboveTheAppsAsksForTheUpdate() throws Exception {
        Path settings = new File(catalog, "settings.properties").toPath();
        // Raising app_ver from 1 to 2 makes the server's version higher than the app's.
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
                .replace("app_ver=1", "app_ver=2").getBytes(StandardCharsets.UTF_8));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("New Version Available. Please update to use!", shadowOf(dialog).getMessage().toString());
        // The positive button opens the store page; the negative button is then checked to finish
        // the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selvetec.krtube", store.getDataString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void searchFailingItsRetriesShowsTheErrorAndNeverLeaves() throws Exception {
        // Appends a row with only two fields, which makes the first search fail.
        Files.write(new File(catalog, "videos.tsv").toPath(), "broken\trow\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        AlertDialog dialog = dialog();
        assertEquals("An error occurred, please try again later.", shadowOf(dialog).getMessage().toString());
        // A full second passes and still no MainActivity is started, so the error state holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(intro).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void leavesWhenTheAdsFailAfterTheFirstSearchHasEnded() throws Exception {
        // Clears the shared data so that the loop below sees only this run's results.
        FirstParsingUtil.INSTANCE.getData().clear();
        // Only onCreate runs, without turning the main looper, so the ad requests wait behind the search.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).create();
        // Polls for up to 20 s until the background search has filled three items, then sleeps 200
        // ms more before checking.
        long end = System.currentTimeMillis() + 20000;
        while (FirstParsingUtil.INSTANCE.getData().size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        assertEquals(3, FirstParsingUtil.INSTANCE.getData().size());
        // Only now does the looper run the queued ad requests; they fail, and because the search
        // has already ended, MainActivity opens.
        intro.start().resume().visible();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void startsOnCommonsDefaultsWhenTheApiHostFails() throws Exception {
        // Records Common's value first; with settings.properties deleted the start cannot update
        // it, so it must stay the same.
        String frontAd = Common.FB_FULL_AD_ID;
        assertTrue(new File(catalog, "settings.properties").delete());
        Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(frontAd, Common.FB_FULL_AD_ID);
    }

    private static AlertDialog dialog() {
        // Dialogs appear only after asynchronous work, so the looper is turned until one exists.
        idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
