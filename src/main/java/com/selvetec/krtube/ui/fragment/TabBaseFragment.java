/*
 * Hosts a swipeable pager of child fragments under an evenly spaced tab strip. The pages are a
 * favourites page and, when Common.POPUP_VER parses to 1 or more, the record list page. Selecting
 * a page calls that page's loadData, and page 0 is loaded once by a post after the pager is set
 * up. The page list lives with the fragment rather than its view, so each page is created once per
 * instance. Its own getTitle and loadData let it sit as a page inside an outer pager.
 */
package com.selvetec.krtube.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.support.CLog;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabBaseFragment extends BaseFragment {

    public TabBaseFragment() {
    }

    private ViewPager mViewPager;

    /**
     * Index equals tab position for the adapter, the page listener and the titles.
     */
    private List<BaseFragment>     mFragments        = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CLog.d("#############TabBaseFragment onCreate call#################");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CLog.d("#############TabBaseFragment onCreateView call#################");
        View view = inflater.inflate(R.layout.tab_base_fragment, container, false);
        mViewPager = view.findViewById(R.id.viewpager);

        SmartTabLayout viewPagerTab = view.findViewById(R.id.viewpagertab);
        viewPagerTab.setDistributeEvenly(true);


        // The pages are made once; a view made again for this fragment reuses them.
        if(mFragments.isEmpty()) {
            mFragments.add(new FavorFragment());

            // A value of "1" gives two tabs; "0" leaves only the favourites tab.
            if(Integer.parseInt(Common.POPUP_VER) >= 1) {
                mFragments.add(new RecordListFragment());
            }
        }

        // The child fragment manager nests the pages under this fragment, so their lifecycle
        // follows this fragment.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Each page supplies its own title; the record page, for example, returns
                // "Download".
                return mFragments.get(position).getTitle(position);
            }
        };

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected( int position ) {
                // Runs on every selection, so going back to the record tab rescans its folder.
                mFragments.get(position).loadData( getActivity(), position );
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) { }
            @Override
            public void onPageScrollStateChanged( int state ) { }
        });

        mViewPager.setAdapter(adapter);

        // Keeps one page on each side alive; with at most two tabs, every page stays created.
        mViewPager.setOffscreenPageLimit( 1 );
        viewPagerTab.setViewPager(mViewPager);

        // Setting the adapter does not report the initial page 0 to the listener above, so it is
        // loaded here.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Load the first tab once the pager is set up
                mFragments.get(0).loadData( getActivity(), 0 );
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.d("#############onStart call#################");
    }

    @Override
    public void onResume() {
        super.onResume();
        CLog.d("#############onResume call#################");
    }

    @Override
    public CharSequence getTitle(int position) {

        // Picks a title array by Common.APPTYPE 0 to 3 and indexes it by position, so position
        // must lie inside that array. Any other type returns one fixed label.
        switch( Common.APPTYPE ) {
            case 0:
                return Common.CHANNEL_NAME1[position];
            case 1:
                return Common.CHANNEL_NAME2[position];
            case 2:
                return Common.CHANNEL_NAME3[position];
            case 3:
                return Common.CHANNEL_NAME4[position];
            default :
                return "키즈&토이";
        }
    }

    @Override
    public void loadData(Context context, int position) {
        CLog.d("####################loadData " + position + "####################");
        // Reloads only the first tab and ignores position. The size check covers calls made
        // before onCreateView filled the list.
        if ( mFragments.size() > 0 )
            mFragments.get(0).loadData(getActivity(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public ArrayList<ManageData> getSearchData(String sText) {
        // Offers no search, and returns null.
        return null;
    }
}
