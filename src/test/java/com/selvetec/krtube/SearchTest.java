/*
 * Robolectric tests of the search flow. The first test works the search icon and field on the main
 * screen and submits a keyword on the second tab. It then checks the filtered channel list, the
 * stored keyword preference, the recent-suggestion provider and the home tab after switching back
 * to it. The second test hands a two-item list to the search result screen inside an Intent that
 * has been written to and read back from a Parcel, then checks the rows it shows.
 */
package com.selvetec.krtube;

import static com.selvetec.krtube.BrowseTabsTest.list;
import static com.selvetec.krtube.BrowseTabsTest.title;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.MainActivity;
import com.selvetec.krtube.ui.SearchResultActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "w320dp-h280dp")
public class SearchTest extends AppTestBase {

    @Test
    public void searchIconRevealsTheFieldAndSubmitSearchesTheCurrentTabAndIsRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = startApp();
        View heading = main.findViewById(R.id.tvMainTitle);
        SearchView field = main.findViewById(R.id.searchViewN);
        main.findViewById(R.id.ivSearch).performClick();
        assertEquals(View.GONE, heading.getVisibility());
        assertEquals(View.VISIBLE, field.getVisibility());
        // A second tap while the field is still empty does not search. It shows a toast and leaves
        // the field open, and the keyword preference keeps its earlier value.
        main.findViewById(R.id.ivSearch).performClick();
        assertEquals("Input keyword.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("멜론 최신", PrefUtil.getStringSharedPreference(app, "keyword"));

        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(1).performClick();
        // Tab 1 holds three channels before any search, the baseline for the single row expected
        // after filtering.
        RecyclerView channels = list(main, 1);
        loaded(channels);
        assertEquals(3, channels.getAdapter().getItemCount());
        // Passing true submits the query, so the field is expected to close, the title to come
        // back and the keyword to be stored.
        field.setQuery("힙합", true);
        loaded(channels);
        idleUntil("the channel search", () -> "재즈앤힙합".equals(title(channels, 0)));
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, heading.getVisibility());
        assertEquals(View.GONE, field.getVisibility());
        assertEquals("힙합", PrefUtil.getStringSharedPreference(app, "keyword"));
        // Right after the search the home tab still shows its three rows, so submitting on tab 1
        // leaves this list as it was until the tab is selected again.
        RecyclerView home = list(main, 0);
        assertEquals(3, home.getAdapter().getItemCount());

        // Queries the app's suggestion provider with the prefix "힙", so a first row reading "힙합"
        // shows the submitted query was saved as a recent suggestion.
        Uri suggest = Uri.parse("content://com.selvetec.krtube.MySuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        idleUntil("the recent query", () -> {
            try (Cursor c = app.getContentResolver().query(suggest, null, null, new String[] {"힙"}, null)) {
                return c.moveToFirst() && "힙합".equals(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        });

        ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(0).performClick();
        loaded(home);
        // Back on tab 0 the home list drops to one row whose title contains the keyword saved by
        // the search.
        idleUntil("home with the stored keyword", () -> "멜론 최신 힙합 HIPHOP 플레이리스트".equals(title(home, 0)));
        assertEquals(1, home.getAdapter().getItemCount());
    }

    @Test
    public void searchResultScreenShowsTheListHandedIn() {
        ArrayList<ManageData> found = new ArrayList<>();
        found.add(new ManageData("http://www.youtube.com/thumbs/red.png", "mlnChart001", "First", "2 days ago", "1.5M",
                "03:25", "멜론뮤직", "N", "N"));
        found.add(new ManageData("http://www.youtube.com/thumbs/blue.png", "mlnBallad02", "Second", "1 week ago", "842K",
                "04:11", "발라드하우스", "N", "N"));
        // Writing the Intent into a Parcel and reading it back sends each ManageData through its
        // Parcelable code, as when the extra crosses to another activity, instead of handing the
        // same objects over.
        Parcel parcel = Parcel.obtain();
        new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putParcelableArrayListExtra("list", found)
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent handed = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        RecyclerView rv = open(SearchResultActivity.class, handed).findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("First", title(rv, 0));
        assertEquals("Second", title(rv, 1));
        // Row 1's author view shows the seventh constructor argument of the second item.
        View row = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("발라드하우스", ((TextView) row.findViewById(R.id.tvAuthor)).getText().toString());
    }
}
