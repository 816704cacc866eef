/*
 * Runs the main screen: a swipeable pager of at most four fragments under icon tabs, a left drawer
 * with settings for push notifications, push quiet time and pop-up playback, a search bar, and ad
 * views. Settings are stored as "Y"/"N" strings and hour/minute ints through PrefUtil, and
 * updateUiPush rebuilds toggle and panel state from them after each push change. Searches go to
 * the fragment at mCurFragmentId, which page selection keeps current. Ads come from the Facebook
 * ad library when its ID is set, falling back to Cauly on error; a loaded rectangle ad becomes
 * dialogView, which showExitDialog later shows in the exit prompt.
 */
package com.selvetec.krtube.ui;

import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyNativeAdInfoBuilder;
import com.fsn.cauly.CaulyNativeAdView;
import com.fsn.cauly.CaulyNativeAdViewListener;
import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.MySuggestionProvider;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.ui.fragment.BaseFragment;
import com.selvetec.krtube.ui.fragment.ChannelFragment;
import com.selvetec.krtube.ui.fragment.MainFragment;
import com.selvetec.krtube.ui.fragment.PlayListFragment;
import com.selvetec.krtube.ui.fragment.TabBaseFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * One onClick handles every registered view by id: the search icon, the drawer rows, the two time
 * rows and the four settings toggles.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener{
	private DrawerLayout drawerLayout;
	private ImageView ivMenu,ivSearch;
	private ViewPager mViewPager;

	/**
	 * Taken from Common.CHANNEL_NAME1.length; it bounds the fragment-creation loop and sets the
	 * pager's offscreen limit.
	 */
	private int VIEWPAGER_SIZE;
	private List<Object> curTabDataList = new ArrayList<Object>();
	/**
	 * List index equals pager position; the adapter, the page listener and search() all index into
	 * it, so its order must match the tab icon order.
	 */
	private List<BaseFragment> mFragments = new ArrayList<BaseFragment>();
	
	private LinearLayout llHiddenPush,llHiddenPushTime;
	private TextView tvStartTime,tvEndTime,tvMainTitle;
	private ToggleButton tbPushSet,tbPushTimeSet,tbFloatingSet,tbHomeFloatingSet;
	
	private SearchView searchView;
	private SearchRecentSuggestions suggestions;
	/** 현재 진행중인페이지 */
	private int mCurFragmentId = 0;
	
	/**
	 * Assigned only at the end of onCreate; hideKeyPad dereferences it, so search() must not run
	 * before onCreate finishes.
	 */
	private InputMethodManager imm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		if(getIntent().hasExtra("videoLink")){
			String pushInfo = getIntent().getStringExtra("pushCtt");
			String videoLink = getIntent().getStringExtra("videoLink");
			String imgLink= getIntent().getStringExtra("imgLink");
		}

		// Sets both the JVM default locale, which String.format later uses for the "%02d:%02d"
		// time strings, and the resource configuration used for resources loaded from here on.
		Locale locale = Locale.US; //this is locale you want to set;
		Locale.setDefault(locale);
		Configuration config = getResources().getConfiguration();
		config.setLocale(locale);
		config.setLayoutDirection(locale);
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		
		ProgressBar pbLoading = findViewById(R.id.pb_loading);
		
		mViewPager = findViewById(R.id.viewpager);
		SmartTabLayout viewPagerTab = findViewById(R.id.viewpagertab);
		
		final LayoutInflater inflater = LayoutInflater.from(this);
        final Resources res = getResources();
		// Each tab shows an icon picked by position; positions above 3 keep whatever icon the
		// inflated custom_tab_layout has.
		viewPagerTab.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, final int position, PagerAdapter adapter) {
                View tabView = inflater.inflate(R.layout.custom_tab_layout, container, false);
                ImageView tab_icon = tabView.findViewById(R.id.tab_icon);
                switch(position){
                	case 0:
                		tab_icon.setImageDrawable(res.getDrawable(R.mipmap.tabicon1));
                		break;
                	case 1:
                		tab_icon.setImageDrawable(res.getDrawable(R.mipmap.tabicon2));
                		break;
                	case 2:
                		tab_icon.setImageDrawable(res.getDrawable(R.mipmap.tabicon3));
                		break;
                	case 3:
                		tab_icon.setImageDrawable(res.getDrawable(R.mipmap.tabicon4));
                		break;
                }
                		
                return tabView;
            }
        });
		
		// Tab count comes from CHANNEL_NAME1 in both branches; only when APPTYPE is 0 are tabs
		// stretched to equal widths.
		if(Common.APPTYPE != 0){
			VIEWPAGER_SIZE = Common.CHANNEL_NAME1.length;
		}else{
			VIEWPAGER_SIZE = Common.CHANNEL_NAME1.length;
			viewPagerTab.setDistributeEvenly(true);
		}
		ivSearch = findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(this);
		
		llHiddenPush = findViewById(R.id.llHiddenPush);
		llHiddenPushTime = findViewById(R.id.llHiddenPushTime);
		
		findViewById(R.id.llStartTimeSet).setOnClickListener(this);
		findViewById(R.id.llEndTimeSet).setOnClickListener(this);
		
		tvStartTime = findViewById(R.id.tvStartTime);
		tvEndTime = findViewById(R.id.tvEndTime);
		tbPushSet = findViewById(R.id.tbPushSet);
		tbPushTimeSet = findViewById(R.id.tbPushTimeSet);
		tbPushSet.setOnClickListener(this);
		tbPushTimeSet.setOnClickListener(this);
		tbFloatingSet = findViewById(R.id.tbFloatingSet);
		tbFloatingSet.setOnClickListener(this);
		tbHomeFloatingSet = findViewById(R.id.tbHomeFloatingSet);
		tbHomeFloatingSet.setOnClickListener(this);
		
		// Must run after the toggles and hidden panels are found above, because it calls
		// updateUiPush and sets tbHomeFloatingSet's state.
		setMenu();
		
		// Positions 0 to 3 get the main, channel, playlist and tab-base fragments; indexes past 3
		// add nothing, so mFragments.size(), which the adapter reports as its count, never exceeds
		// four.
		for(int i=0; i<VIEWPAGER_SIZE; i++){
			if(i==0){
				mFragments.add(new MainFragment());
			}else if(i==1){
				mFragments.add(new ChannelFragment());
			}else if(i==2){
				mFragments.add(new PlayListFragment());
			}else if(i==3){
				mFragments.add(new TabBaseFragment());
			}
		}
		
		// getItem hands back the prebuilt instances from mFragments instead of creating new ones,
		// and page titles come from each fragment's getTitle.
		FragmentPagerAdapter mPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()
				){

			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}

			@Override
			public int getCount() {
				return mFragments.size();
			}
			@Override
			public CharSequence getPageTitle(int position) 
            { 
	            return mFragments.get(position).getTitle(position); 
            }
		};
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				mCurFragmentId = position;
				mFragments.get(position).loadData(MainActivity.this, position);
			}
		});
		mViewPager.setAdapter(mPagerAdapter);
		// A limit of size minus one keeps every page alive; with four pages the limit is 3, so no
		// fragment is torn down when the user swipes away.
		mViewPager.setOffscreenPageLimit(VIEWPAGER_SIZE-1);
		
		
		// Called after setAdapter because the tab strip builds its tabs from the adapter's count
		// and titles.
		viewPagerTab.setViewPager(mViewPager);
		
		// The Facebook banner wins whenever its ID is non-empty; Cauly is used directly only when
		// that ID is empty and a Cauly ID exists, and with neither there is no banner.
		if(!TextUtils.isEmpty(Common.FB_BANNER_AD_ID)){
			setFacebockBanner();
		}else if(!TextUtils.isEmpty(Common.CAULY_AD_ID)){
			setCaulyBanner();
		}
		// 광고 세팅
		if(!TextUtils.isEmpty(Common.FB_RECT_AD_ID)){
			// The exit-dialog rectangle ad follows the same preference, keyed on FB_RECT_AD_ID;
			// nothing is placed into dialogView until an ad actually loads.
			setFinishFBAd();
		}else if(!TextUtils.isEmpty(Common.CAULY_AD_ID)){
			setFinishCaulyAd();
		}
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Wires the drawer button and rows, restores the push and home pop-up toggles from stored
	 * preferences, and sets up the search view with recent-query suggestions.
	 */
	private void setMenu(){
		ivMenu = findViewById(R.id.ivMenu);
		drawerLayout = findViewById(R.id.drawer_layout);
		ivMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!drawerLayout.isDrawerOpen(Gravity.LEFT)){
					drawerLayout.openDrawer(Gravity.LEFT);
				}
			}
		});
		findViewById(R.id.llMenu1).setOnClickListener(this);
		
		findViewById(R.id.llMenu2).setOnClickListener(this);
		
		updateUiPush();
		// Read only once here at creation, whereas the pop-up playback toggle is refreshed on
		// every onResume.
		String isHome = PrefUtil.getStringSharedPreference(getApplicationContext(), "sethomefloating");
		if("Y".equals(isHome)){
			tbHomeFloatingSet.setChecked(true);
		}else{
			tbHomeFloatingSet.setChecked(false);
		}
		
		tvMainTitle = findViewById(R.id.tvMainTitle);
		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchView = findViewById(R.id.searchViewN);
		// The authority string passed here must match the provider that serves suggestions;
		// search() saves each submitted query through this object.
		suggestions = new SearchRecentSuggestions(this, "com.selvetec.krtube.MySuggestionProvider",
				MySuggestionProvider.DATABASE_MODE_QUERIES);
		
        // Searchable info is attached only when the search service is available; without it the
        // view still works through the listeners below.
        if (searchManager != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
		
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query) {
                CLog.d("JEH", "onQueryTextSubmit => "+ query);
                
                // Returning true marks the submit as handled here, so the SearchView does not
                // launch its own search intent.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                CLog.d("JEH", "onQueryTextChange => " + newText);
            	return newText.length() > 0;
            }
        });
		
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionClick(int position) {
				// Reads the suggestion row's text column and sets it as the query with submit
				// true, which routes through onQueryTextSubmit into search();
				// getColumnIndexOrThrow throws if the cursor lacks that column.
				Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
				int index = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
				searchView.setQuery(cursor.getString(index), true);
				return true;
			}
			
			@Override
			public boolean onSuggestionSelect(int position) {
                CLog.d("JEH", "onSuggestionSelect => "+ position);
				return true;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(caulyBannerView != null){
			caulyBannerView.resume();
		}
		String isChecked = PrefUtil.getStringSharedPreference(getApplicationContext(), "floatingon");
		if("Y".equals(isChecked)){
			tbFloatingSet.setChecked(true);
		}else{
			tbFloatingSet.setChecked(false);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CLog.d("#############onRestart call#################");
	}
	
	@Override
	public void onBackPressed() {
		// A back press closes an open drawer first; only with the drawer closed does it bring up
		// the exit prompt.
		if(drawerLayout.isDrawerOpen(Gravity.LEFT)){
			drawerLayout.closeDrawer(Gravity.LEFT);
		}else{
			showExitDialog();
		}
		
		
	}
	
	private View dialogView;
	
	/**
	 * Builds a fresh title each time and uses dialogView as the body, which stays null if no exit
	 * ad has loaded, so the dialog then shows only title and buttons.
	 */
	private void showExitDialog() {
		
		TextView tv = new TextView(this);
		
		tv.setText("Do you want to exit the app?");
		
		tv.setTextSize(18);
		
		tv.setPadding(30, 30, 30, 30);
		
		// A view can have only one parent, and dialogView stays attached to the previous dialog's
		// layout after that dialog closes; detaching it first keeps setView from failing on the
		// second back press.
		if(dialogView != null && dialogView.getParent() != null){
			((ViewGroup) dialogView.getParent()).removeView(dialogView);
		}
		// Both variants are non-cancelable, so only a button closes them; store builds add a third
		// button that opens this app's store page.
		if(Common.IS_PLAYSTORE){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCustomTitle(tv);
			builder.setView(dialogView);
			builder.setCancelable(false);
			builder.setPositiveButton("Confirm", new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();		
			}});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
			
			builder.setNeutralButton("Write a review", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())));
				}
			});
			
			builder.show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCustomTitle(tv);
			builder.setView(dialogView);
			builder.setCancelable(false);
			builder.setPositiveButton("Confirm", new  DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();		
			}});
			
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
			
			builder.show();
		}
	}
	/**
	 * The Intent created here is used only by the llMenu1 case.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
			case R.id.ivSearch:
				// The first tap swaps the title for an expanded search field; a tap while the
				// field is showing submits its current text.
				if(tvMainTitle.getVisibility() == View.VISIBLE){
					tvMainTitle.setVisibility(View.GONE);
					searchView.setVisibility(View.VISIBLE);
					searchView.onActionViewExpanded();
				}else{
					search(searchView.getQuery().toString());
				}
				
				break;
			case R.id.llMenu1:
				// Closes the drawer before opening FavorActivity; overridePendingTransition(0, 0)
				// turns off the switch animation.
				drawerLayout.closeDrawer(Gravity.LEFT);
				intent.setClass(MainActivity.this, FavorActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			break;
			case R.id.llMenu2:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:selveTec")));
				break;
			case R.id.llStartTimeSet:
				showTimePicker(true);
				break;
			case R.id.llEndTimeSet:
				showTimePicker(false);
				break;
			case R.id.tbPushSet:
				// Turning push off also stores pushtimeon as "N", so re-enabling push later shows
				// the quiet-time panel hidden and its toggle off until set again.
				if(tbPushSet.isChecked()){
					PrefUtil.setStringSharedPreference(getApplicationContext(), "pushon", "Y");
				}else{
					PrefUtil.setStringSharedPreference(getApplicationContext(), "pushon", "N");
					PrefUtil.setStringSharedPreference(getApplicationContext(), "pushtimeon", "N");
				}
				updateUiPush();
				break;
			case R.id.tbPushTimeSet:
				if(tbPushTimeSet.isChecked()){
					PrefUtil.setStringSharedPreference(getApplicationContext(), "pushtimeon", "Y");
				}else{
					PrefUtil.setStringSharedPreference(getApplicationContext(), "pushtimeon", "N");
				}
				updateUiPush();
				break;
			case R.id.tbFloatingSet:
				// Checking the pop-up toggle stores nothing yet; "Y" is written only in
				// onActivityResult once overlay permission is confirmed, and Cancel in the notice
				// dialog unchecks it.
				if(tbFloatingSet.isChecked()){
					showFloatingNoticeDialog();
					
				}else{
					PrefUtil.setStringSharedPreference(getApplicationContext(), "floatingon", "N");
				}
				break;
			case R.id.tbHomeFloatingSet:
				// Home pop-up needs pop-up playback on; otherwise the toggle is reverted, a notice
				// appears, and no preference is written.
				if(tbHomeFloatingSet.isChecked()){
					if(tbFloatingSet.isChecked()){
						PrefUtil.setStringSharedPreference(getApplicationContext(), "sethomefloating", "Y");
					}else{
						tbHomeFloatingSet.setChecked(false);
						showHomeFloatingNoticeDialog();
						
					}
				}else{
					PrefUtil.setStringSharedPreference(getApplicationContext(), "sethomefloating", "N");
				}
				break;
		}
	}
	
	/**
	 * The keypad is hidden first in every case. An empty query shows a toast and saves nothing;
	 * otherwise the query is added to recent suggestions, stored under "keyword", sent to the
	 * current fragment, and the title bar replaces the search field.
	 */
	private void search(String query){
		hideKeyPad();
		if(TextUtils.isEmpty(query)){
			Toast.makeText(MainActivity.this, "Input keyword.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		suggestions.saveRecentQuery(query, null);
		PrefUtil.setStringSharedPreference(getApplicationContext(), "keyword", query);
		
		// The position set by onPageSelected picks the target, so results land in the page the
		// user is viewing.
		mFragments.get(mCurFragmentId).getSearchData(query);
		
		searchView.onActionViewCollapsed();
		tvMainTitle.setVisibility(View.VISIBLE);
		searchView.setVisibility(View.GONE);
	}
	
	private void hideKeyPad(){
		
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	/**
	 * Opens preset to the current time in 12-hour display; picking 9:05 PM passes 21 and 5, shows
	 * "21:05", and stores 21 and 5 under the start or end keys chosen by isStart.
	 */
	private void showTimePicker(final boolean isStart){
		
		Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int pHourOfDay, int pMinute) {

                        String timeSet = String.format("%02d:%02d", pHourOfDay, pMinute);
                        if(isStart){
                        	tvStartTime.setText(timeSet);
                        	PrefUtil.setIntSharedPreference(getApplicationContext(), "pushtimestarth", pHourOfDay);
                        	PrefUtil.setIntSharedPreference(getApplicationContext(), "pushtimestartm", pMinute);
                        }else{
                        	tvEndTime.setText(timeSet);
                        	PrefUtil.setIntSharedPreference(getApplicationContext(), "pushtimeendh", pHourOfDay);
                        	PrefUtil.setIntSharedPreference(getApplicationContext(), "pushtimeendm", pMinute);
                        }
                        
                        CLog.d("hour : "+pHourOfDay+" , minute : "+pMinute);

                    }
                }, hour, minute, false);
        // TimePickerDialog is itself a dialog click listener, so passing it for Ok lets its own
        // handler report the picked time to onTimeSet.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", dialog);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", dialog);
        // Clears the window background so only the themed dialog body is drawn.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        dialog.show();
	}
	
	/**
	 * An empty "pushon" counts as on, so push starts enabled before any choice is stored. With
	 * push off the panel hides, the quiet-time toggle unchecks, and the method stops.
	 */
	private void updateUiPush(){
		String isChecked = PrefUtil.getStringSharedPreference(getApplicationContext(), "pushon");
		if(TextUtils.isEmpty(isChecked) || "Y".equals(isChecked)){
			tbPushSet.setChecked(true);
			llHiddenPush.setVisibility(View.VISIBLE);
		}else{
			llHiddenPush.setVisibility(View.GONE);
			tbPushTimeSet.setChecked(false);
			return;
		}
		
		String isCheckedT = PrefUtil.getStringSharedPreference(getApplicationContext(), "pushtimeon");
		// An empty or "N" value hides the quiet-time panel and stops here, leaving the time texts
		// untouched.
		if(TextUtils.isEmpty(isCheckedT) || "N".equals(isCheckedT)){
			llHiddenPushTime.setVisibility(View.GONE);
			return;
		}else{
			tbPushTimeSet.setChecked(true);
			llHiddenPushTime.setVisibility(View.VISIBLE);
		}
		
		int startH = PrefUtil.getIntSharedPreference(getApplicationContext(), "pushtimestarth");
		int startM = PrefUtil.getIntSharedPreference(getApplicationContext(), "pushtimestartm");
		int endH = PrefUtil.getIntSharedPreference(getApplicationContext(), "pushtimeendh");
		int endM = PrefUtil.getIntSharedPreference(getApplicationContext(), "pushtimeendm");
		
		// Texts are replaced only when all four stored values are non-negative; stored 22, 0, 7
		// and 30 show "22:00" and "07:30".
		if(startH > -1 && startM > -1 && endH > -1 && endM > -1){
			String timeSetStart = String.format("%02d:%02d", startH, startM);
			String timeSetEnd = String.format("%02d:%02d", endH, endM);
			tvStartTime.setText(timeSetStart);
			tvEndTime.setText(timeSetEnd);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code matches the one used in showRewardedAd; the outcome comes from
		// canDrawOverlays, not from resultCode, which is only logged.
		if(requestCode == 7931){
			CLog.d("resultCode : "+resultCode);
			if (Settings.canDrawOverlays(this)){
				//알림권한 있음
				PrefUtil.setStringSharedPreference(getApplicationContext(), "floatingon", "Y");
			}else {
				tbFloatingSet.setChecked(false);
				// 알림권한 없음 
				PrefUtil.setStringSharedPreference(getApplicationContext(), "floatingon", "N");
			}

		}
	}
	
	/**
	 * Ok goes on to the overlay-permission screen; Cancel unchecks the toggle so it matches the
	 * unchanged preference.
	 */
	private void showFloatingNoticeDialog(){

		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
		
		alertDialog.setMessage("After watching the ad, you can use the pop-up playback function.\nDuring pop-up playback, song (voice) playback continues even if the screen is turned off.");
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showRewardedAd();
			}
		});
		
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel 누르면 다이얼로그 창 종료
			public void onClick(DialogInterface dialog, int which) {
				tbFloatingSet.setChecked(false);
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	private void showRewardedAd(){
		// Opens the overlay-permission screen; onActivityResult stores the outcome.
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 7931);
	}
	
	/**
	 * Informational only; onClick has already unchecked the home toggle before this shows.
	 */
	private void showHomeFloatingNoticeDialog(){
		
		android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
		
		alertDialog.setMessage("You can use it after setting pop-up playback.");
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the Cauly banner, paired with resume in onResume; the view exists only if the
		// Cauly banner path ran.
		if(caulyBannerView != null){
			caulyBannerView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		// Each ad view exists only if its load path ran, hence a null check before each destroy.
		super.onDestroy();
		if(fbBannerView != null){
			fbBannerView.destroy();
		}
		if(caulyBannerView != null){
			caulyBannerView.destroy();
		}
		if(caulyRectView != null){
			caulyRectView.destroy();
		}
		if(fbRectView != null){
			fbRectView.destroy();
		}
	}
	
	// Fackebock Ads
	
	private AdView fbBannerView;
	/**
	 * The view is added to the layout only once onAdLoaded reports an ad that is not invalidated;
	 * an error or an invalidated ad switches to the Cauly banner instead.
	 */
	private void setFacebockBanner(){
		fbBannerView = new AdView(this, Common.FB_BANNER_AD_ID, AdSize.BANNER_HEIGHT_50);
		
		AdListener listener = new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				CLog.d("JEH", "FB onError : "+adError.getErrorCode()+" , "+adError.getErrorMessage());
				setCaulyBanner();
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				// Ad loaded callback
				CLog.d("JEH", "FB onAdLoaded");
				if(!fbBannerView.isAdInvalidated()){
					addBannerView(fbBannerView);
				}else{
					setCaulyBanner();
				}
			}
			
			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
				
				CLog.d("JEH", "FB onAdClicked");
			}
			
			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
				CLog.d("JEH", "FB onLoggingImpression");
			}
		};
		
		fbBannerView.loadAd(
				fbBannerView.buildLoadAdConfig()
				.withAdListener(listener)
				.build());
	}
	
	private CaulyAdView caulyBannerView;
	/**
	 * Unlike the Facebook path, the Cauly view is added to the layout at once rather than after a
	 * load callback; the banner uses a fixed height.
	 */
	private void setCaulyBanner(){
		CaulyAdInfo bannerAdInfo = new CaulyAdInfoBuilder(Common.CAULY_AD_ID)
	 			.bannerHeight("Fixed")
				.build();
		caulyBannerView = new CaulyAdView(this);
		caulyBannerView.setAdInfo(bannerAdInfo);
		addBannerView(caulyBannerView);
	}
	
	/**
	 * Appends the ad below the existing content of rlMain with wrap-content size; any exception is
	 * caught and dropped, so a failed insertion leaves the screen without a banner.
	 */
	private void addBannerView(View adView){
		try{
			LinearLayout rlMain = findViewById(R.id.rlMain);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adView.setLayoutParams(params);
			rlMain.addView(adView);
			
		}catch(Exception e){
		}
	}
	
	private CaulyNativeAdView caulyRectView;
	/**
	 * The native ad is drawn into exit_nativie_dialog_view with its main image bound to R.id.icon
	 * at a 300x300 ratio. On receipt it goes into a new dialogView; a failure leaves dialogView
	 * unchanged.
	 */
	private void setFinishCaulyAd(){
		CaulyAdInfo nativeAdInfo = new CaulyNativeAdInfoBuilder(Common.CAULY_AD_ID)
	 			.layoutID(R.layout.exit_nativie_dialog_view)
	 			.mainImageID(R.id.icon)
	 			.adRatio("300x300")
				.build();
		caulyRectView = new CaulyNativeAdView(this);
		caulyRectView.setAdInfo(nativeAdInfo);
		caulyRectView.setAdViewListener(new CaulyNativeAdViewListener() {

			@Override
			public void onReceiveNativeAd(CaulyNativeAdView view, boolean isChargeableAd) {
				CLog.d("JEH", "onReceiveNativeAd");
				addFinishAdView(caulyRectView);
			}

			@Override
			public void onFailedToReceiveNativeAd(CaulyNativeAdView view, int errorCode, String msg) { }
		});
		caulyRectView.request();
	}
	
	private AdView fbRectView;
	/**
	 * Loads a 250-high rectangle; as with the banner, an error or an invalidated ad falls back to
	 * the Cauly native ad.
	 */
	private void setFinishFBAd(){
		fbRectView = new AdView(this, Common.FB_RECT_AD_ID, AdSize.RECTANGLE_HEIGHT_250);
		
		AdListener listener = new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				CLog.d("JEH", "FB onError : "+adError.getErrorCode()+" , "+adError.getErrorMessage());
				setFinishCaulyAd();
			}
			
			@Override
			public void onAdLoaded(Ad ad) {
				// Ad loaded callback
				CLog.d("JEH", "FB onAdLoaded");
				if(!fbRectView.isAdInvalidated()){
					addFinishAdView(fbRectView);
				}else{
					setFinishCaulyAd();
				}
			}
			
			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
				
				CLog.d("JEH", "FB onAdClicked");
			}
			
			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
				CLog.d("JEH", "FB onLoggingImpression");
			}
		};

		fbRectView.loadAd(
				fbRectView.buildLoadAdConfig()
				.withAdListener(listener)
				.build());
	}
	
	/**
	 * Inflates a fresh exit_dialog_view on each call and puts the ad in rlAdParent, replacing the
	 * dialogView that showExitDialog uses. Exceptions are dropped; if addView fails after
	 * inflating, dialogView is left without an ad.
	 */
	private void addFinishAdView(View adView){
		try{
			dialogView = getLayoutInflater().inflate(R.layout.exit_dialog_view, null);
			RelativeLayout rlAdParent = dialogView.findViewById(R.id.rlAdParent);
			rlAdParent.addView(adView);
			
		}catch(Exception e){

		}
	}
}
