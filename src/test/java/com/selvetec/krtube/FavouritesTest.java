/*
 * Checks favourites from the Home list through the favor table to the favourites screen reached
 * from the drawer. row() waits until a position has a bound view holder. tapFavour() clicks that
 * row's favour icon and then waits until the list has no pending updates or layout, so the rebound
 * row shows the new state before the next tap. stored() reads the videoIds back through
 * SqliteQuery.favorSelect on ganseok5st.db. The tests chain these helpers, so the order of the
 * taps decides the order of the stored and listed rows.
 */
package com.selvetec.krtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvetec.krtube.support.SqliteQuery;
import com.selvetec.krtube.ui.FavorActivity;
import com.selvetec.krtube.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends AppTestBase {

    private static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        // The holder is null until the row is laid out, so the looper is turned until it exists.
        idleUntil("row " + i, () -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i);
    }

    private static void tapFavour(RecyclerView list, int i) {
        row(list, i).itemView.findViewById(R.id.ivFavor).performClick();
        // Waits for the row to be rebound; a second tap on a stale holder could act on the old
        // stored state.
        idleUntil("rebind", () -> settled(list) && list.findViewHolderForAdapterPosition(i) != null);
    }

    private static boolean settled(RecyclerView list) {
        // The list is settled when it has no queued adapter changes and no pending layout.
        return !list.hasPendingAdapterUpdates() && !list.isLayoutRequested();
    }

    private static List<String> stored() {
        List<String> ids = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        // Each row is a HashMap keyed by column name; the videoIds are collected in the order
        // favorSelect returns them.
        for (HashMap row : new SqliteQuery(app, "ganseok5st.db").favorSelect("")) ids.add((String) row.get("videoId"));
        return ids;
    }

    @Test
    public void favouriteIconOnAHomeRowStoresAndRemovesTheVideo() {
        RecyclerView list = homeList(startApp());
        // The first tap on row 0 stores the video and toasts.
        tapFavour(list, 0);
        assertEquals("Stored in a library.", ShadowToast.getTextOfLatestToast());
        List<HashMap> rows = new SqliteQuery(RuntimeEnvironment.getApplication(), "ganseok5st.db").favorSelect("");
        assertEquals(1, rows.size());
        assertEquals("mlnChart001", rows.get(0).get("videoId"));
        assertEquals("멜론 최신 인기차트 TOP 100 연속듣기", rows.get(0).get("title"));
        assertEquals("멜론뮤직", rows.get(0).get("author"));

        ShadowToast.reset();
        // A second tap on the same row removes it again and shows no toast.
        tapFavour(list, 0);
        assertTrue(stored().isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aVideoStoredAgainFromFreshRowsIsKeptOnce() {
        tapFavour(homeList(startApp()), 0);
        // A second startApp binds fresh Home rows. Tapping row 0 there is again treated as
        // storing, yet the table keeps a single mlnChart001.
        RecyclerView again = homeList(startApp());
        ShadowToast.reset();
        tapFavour(again, 0);
        assertEquals("Stored in a library.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("mlnChart001"), stored());
    }

    @Test
    public void favouritesScreenFromTheDrawerListsSelectsAndDeletes() {
        MainActivity main = startApp();
        RecyclerView home = homeList(main);
        tapFavour(home, 0);
        // Rows 0 and 1 are stored in that order, and the favourites screen lists them in the same
        // order.
        tapFavour(home, 1);
        main.findViewById(R.id.ivMenu).performClick();
        // llMenu1 in the opened drawer starts FavorActivity; that intent is then opened directly.
        main.findViewById(R.id.llMenu1).performClick();
        Intent next = nextStarted();
        assertEquals(FavorActivity.class.getName(), next.getComponent().getClassName());

        FavorActivity favor = open(FavorActivity.class, next);
        RecyclerView list = favor.findViewById(R.id.recyclerView);
        // Waits for the second row to bind before counting the items.
        row(list, 1);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("멜론 최신 인기차트 TOP 100 연속듣기", title(row(list, 0)));
        assertEquals("멜론 최신 발라드 모음", title(row(list, 1)));

        // A tap toggles selection: the row turns LTGRAY, the other row stays BLACK, and a second
        // tap turns it back to BLACK.
        row(list, 0).itemView.performClick();
        idleUntil("selection", () -> background(row(list, 0)) == Color.LTGRAY);
        assertEquals(Color.BLACK, background(row(list, 1)));
        row(list, 0).itemView.performClick();
        idleUntil("deselection", () -> background(row(list, 0)) == Color.BLACK);

        // The delete icon removes the row from both the adapter and the table, so the remaining
        // item moves up to position 0.
        row(list, 0).itemView.findViewById(R.id.ivDelete).performClick();
        idleUntil("removal", () -> list.getAdapter().getItemCount() == 1 && settled(list));
        assertEquals("멜론 최신 발라드 모음", title(row(list, 0)));
        assertEquals(List.of("mlnBallad02"), stored());
    }

    private static String title(RecyclerView.ViewHolder h) {
        return ((TextView) h.itemView.findViewById(R.id.title)).getText().toString();
    }

    private static int background(RecyclerView.ViewHolder h) {
        // The row background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) h.itemView.findViewById(R.id.ll_list).getBackground()).getColor();
    }
}
