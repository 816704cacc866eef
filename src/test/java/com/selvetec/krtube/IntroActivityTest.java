/*
 * Runs IntroActivity once and checks the effects of a normal start. MainActivity is the next
 * started activity, the favor table and the selvetec.krtube notification channel exist, and the
 * keyword preference, Common's ad id and popup version, and FirstParsingUtil's data are loaded
 * from the test catalog. The device registration arrives later than setup, so the test waits for
 * the test server to record one. It then checks that the registered token equals the pushId
 * preference.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selvetec.krtube.support.FirstParsingUtil;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.support.SqliteQuery;
import com.selvetec.krtube.ui.IntroActivity;
import com.selvetec.krtube.ui.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void startRegistersLoadsTheFirstSearchAndOpensMain() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent next = nextStarted();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SqliteQuery(app, "ganseok5st.db").isTable("favor"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(nm.getNotificationChannel("selvetec.krtube") != null);
        assertEquals("멜론 최신", PrefUtil.getStringSharedPreference(app, "keyword"));
        assertEquals("placeholder-fb-front", Common.FB_FULL_AD_ID);
        assertEquals("1", Common.POPUP_VER);
        assertEquals("mlnChart001", FirstParsingUtil.INSTANCE.getData().get(0).getVideoId());
        // The registration is sent after setup returns, so the looper is turned until the server
        // has one.
        idleUntil("the token registration", () -> !server.registrations().isEmpty());
        Map<String, String> device = server.registrations().values().iterator().next();
        assertEquals("com.selvetec.krtube", device.get("packageName"));
        // The token sent is the same one the start saved as pushId.
        assertEquals(PrefUtil.getStringSharedPreference(app, "pushId"), device.get("deviceToken"));
        assertFalse(device.get("deviceId").isEmpty());
    }
}
