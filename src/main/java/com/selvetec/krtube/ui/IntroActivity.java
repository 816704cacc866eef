/*
 * Runs the startup screen. It prepares the local table, the notification channel, push-token
 * registration and the video and download libraries, then fetches ad unit ids and the server app
 * version into Common. When the server version is newer it shows an update dialog. Otherwise it
 * starts an interstitial load (com.facebook.ads first, Cauly as fallback) and a first keyword
 * search. The ad callbacks, showAd and the lifecycle methods share the isLoadSucc, isLoadFail,
 * isIntroEnd and isHomeMove flags, so whichever of ad load and search finishes last shows the ad,
 * and closing the ad opens MainActivity via goMain.
 */
package com.selvetec.krtube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyInterstitialAd;
import com.fsn.cauly.CaulyInterstitialAdListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selvetec.krtube.Common;
import com.selvetec.krtube.R;
import com.selvetec.krtube.entity.ManageData;
import com.selvetec.krtube.net.NetworkListener;
import com.selvetec.krtube.net.WebParam;
import com.selvetec.krtube.support.CLog;
import com.selvetec.krtube.support.DownloaderImpl;
import com.selvetec.krtube.support.FirstParsingUtil;
import com.selvetec.krtube.support.PrefUtil;
import com.selvetec.krtube.support.SqliteQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.NewPipe;

public class IntroActivity extends Activity {

	/**
	 * isLoadSucc is set when either network's ad is ready, and isLoadFail only when the Cauly
	 * request fails. isIntroEnd is set once the first search returns, and the load callbacks and
	 * showAd read all three.
	 */
	private boolean isLoadFail = false;
	private boolean isLoadSucc = false;
	private boolean isIntroEnd = false;
	/**
	 * Set in onUserLeaveHint so showAd and the com.facebook.ads load callback hold the ad back
	 * while the user is away; onResume clears it and retries.
	 */
	private boolean isHomeMove;

	/**
	 * Both ad objects are created only by setFacebookAd or setCaulyAd, so either may stay null;
	 * the lifecycle methods check before using them.
	 */
	private InterstitialAd interstitialAd = null;
	private CaulyInterstitialAd interstial = null;
	/**
	 * True once the com.facebook.ads ad errored or was invalidated; showAd then shows the Cauly ad
	 * instead.
	 */
	private boolean FBLoadFail = false;
	private String mToken;
	private String mVideoId;

	private ArrayList<ManageData> list = new ArrayList<>();
	private String mPushCtt;
	private String mImgLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_activity);
		final ProgressBar progressBarCircle = findViewById(R.id.pb_loading);

		// Launches from a push carry a videoLink extra, and its three extras are kept so goMain
		// can forward them.
		if(!TextUtils.isEmpty(getIntent().getStringExtra("videoLink"))) {
			CLog.d("CALLED PUSH");
			mPushCtt = getIntent().getStringExtra("pushCtt");
			mVideoId = getIntent().getStringExtra("videoLink");
			mImgLink = getIntent().getStringExtra("imgLink");

		} else {
			CLog.d("NOT PUSH");
		}

		SqliteQuery sqliteQuery = new SqliteQuery(this, "ganseok5st.db");
		boolean favorTable = sqliteQuery.isTable("favor");
		// Creates the favor table on first run, so later favorSelect queries have a table to read.
		if(!favorTable) {
			sqliteQuery.favorTableCreate();
		}
        PrefUtil.setStringSharedPreference(getApplicationContext(), "startFloating", "N");
        PrefUtil.setStringSharedPreference(getApplicationContext(), "caller_act_destory", "Y");

        setNotificationChannel();

		mToken = FirebaseInstanceId.getInstance().getToken();
		CLog.d("JEH", "mToken => " + mToken);
		// The token is stored and posted only when Common.IS_LOG is false and a non-null token
		// came back.
		if(!Common.IS_LOG && mToken != null) {
			PrefUtil.setStringSharedPreference(getApplicationContext(), "pushId", mToken);
			// save device token on server
			new GetAdidAsyncTask().execute();
		}

        // NewPipe gets the app's downloader implementation, and PRDownloader is set to 30,000 ms
        // read and connect timeouts.
        NewPipe.init(DownloaderImpl.init(null));

        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build();

        PRDownloader.initialize(getApplicationContext(), config);

        // The request path ends with this package name, and every outcome of the reply leads to
        // checkVersion, which continues startup.
        webParam("http://api.example/getAdKeyInfo/" + getPackageName());

        // Resets the shared video counter in Common on each launch of this screen.
        Common.SHOW_VIDEO_CNT = 0;
	}

	/**
	 * The listener only logs the status and body, so the result of this call does not affect
	 * startup.
	 */
	private void sendPushId(String url, Map<String, Object> params) {
		WebParam myParam = new WebParam(url, params, new NetworkListener() {
			@Override
			public void onResult(int netCode, String jsonString) {
				CLog.d("netCode :" + netCode + " , " + jsonString);
			}
		});
	}

	/**
	 * Push extras are forwarded only when a videoLink arrived. Finishing means back from
	 * MainActivity does not return here.
	 */
	private void goMain() {
		Intent intent = new Intent(IntroActivity.this, MainActivity.class);
		if(!TextUtils.isEmpty(mVideoId)) {
			intent.putExtra("videoLink", mVideoId);
			intent.putExtra("pushCtt", mPushCtt);
			intent.putExtra("imgLink", mImgLink);
		}
		startActivity(intent);
		finish();
	}

    /**
     * Channels exist only on API 26 and later. The channel is created once with default
     * importance, and later launches find it and skip creation.
     */
    private void setNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel("selvetec.krtube");

            if (notificationChannel == null) {
				CLog.d("JEH", "getChannel ID == null");
                notificationChannel = new NotificationChannel(
                        "selvetec.krtube",
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);

                mNotificationManager.createNotificationChannel(notificationChannel);
            } else {
				CLog.d("JEH", "getChannel ID != null");
			}
        }

    }

	private void webParam(String url) {
		CLog.d("webParam => " + url);
		new WebParam(url, null, new NetworkListener() {
			@Override
			public void onResult(int netCode, String jsonString) {
				CLog.d("JEH", "netCode :" + netCode + " , " + jsonString);
				// A non-200 status, a parse error or a missing key (getString throws) all still
				// reach checkVersion. Startup then goes on with whatever values Common holds at
				// that point.
				if(netCode == 200) {
					// jsonString 을 파싱해서 넣는다.
					try {
						JSONObject jsonObj = new JSONObject(jsonString);
						Common.FB_FULL_AD_ID = jsonObj.getString("f_front");
						Common.FB_FULL_AD_ID2 = jsonObj.getString("f_front2");
						Common.FB_BANNER_AD_ID = jsonObj.getString("f_banner");
						Common.FB_RECT_AD_ID = jsonObj.getString("f_end");
						Common.CAULY_AD_ID = jsonObj.getString("cauly");
						Common.SERVER_VER = jsonObj.getString("app_ver");
						Common.POPUP_VER = jsonObj.getString("popup");

						checkVersion();
					} catch (Exception e) {
						// 수신 실패하거나, 어플 구동하면서 앱 버전 정보를 주지 않으면 그냥 실행.
						checkVersion();
					}
				} else {
					checkVersion();
				}
			}
		});

	}

	/**
	 * For example, server "12" against installed 11 shows the update dialog and stops. Server "11"
	 * against 11 goes on to the ad and data loads.
	 */
	private void checkVersion() {
		CLog.d("JEH", "server : " + Common.SERVER_VER + " , client : " + getVersionCode());

		if (Integer.parseInt(Common.SERVER_VER) > getVersionCode()) {
			// 버전 업그레이드
			showUpdateDlg();
		} else {
			// 버전 정상
			// 광고 붙이기
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The com.facebook.ads ad is tried when its id is non-empty, and Cauly is used
                    // directly only when that id is empty; with both empty no ad is requested.
                    if(!TextUtils.isEmpty(Common.FB_FULL_AD_ID)) {
                        setFacebookAd();
                    } else if(!TextUtils.isEmpty(Common.CAULY_AD_ID)) {
                        setCaulyAd();
                    }
                }
            });

			// Runs right after the ad request is posted to the UI thread, and the search callback
			// leads to showAd.
			getFirstData();
		}
	}

	private void getFirstData() {
		// Stores a default keyword on first launch, so the search always has a stored keyword to
		// use.
		if(TextUtils.isEmpty(PrefUtil.getStringSharedPreference(getApplicationContext(), "keyword"))) {
			PrefUtil.setStringSharedPreference(getApplicationContext(), "keyword", "멜론 최신");
		}

        String keyword = PrefUtil.getStringSharedPreference(getApplicationContext(), "keyword");

        FirstParsingUtil.INSTANCE.searchQueryVideo(keyword, new FirstParsingUtil.ParsingListener() {
            @Override
            public void onResultData(ArrayList<ManageData> dataList) {
                // A null list gets the blocking error dialog. Any non-null list, even an empty
                // one, goes on to showAd.
                if (dataList == null) {
                    showErrorToast();
                } else {
                    showAd();
                }
            }
        });
    }

	/**
	 * With setCancelable(false), back or an outside touch does not close the dialog; OK finishes
	 * the activity.
	 */
	private void showErrorToast() {
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IntroActivity.this)
                        .setMessage("An error occurred, please try again later.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                IntroActivity.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

	private int getVersionCode(){
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;	// 패키지 버전 리턴
		} catch (Exception e) {
			// With 1 as the fallback, any server version above 1 brings up the update dialog.
			return 1;	// 오류 발생 시 최소값 리턴
		}
	}

	private void showUpdateDlg() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(IntroActivity.this)
                    .setMessage("New Version Available. Please update to use!")
                        .setPositiveButton("UPDATE NOW", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("LATER", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

	/**
	 * Loads the com.facebook.ads ad with the id from Common. An error or an invalidated ad sets
	 * FBLoadFail and falls back to setCaulyAd, while a valid load sets isLoadSucc.
	 */
	private void setFacebookAd() {
		interstitialAd = new InterstitialAd(IntroActivity.this, Common.FB_FULL_AD_ID);

		InterstitialAdListener listener = new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				// Interstitial ad displayed callback
				CLog.d("JEH", "FB onInterstitialDisplayed");
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				// Interstitial dismissed callback
				CLog.d("JEH", "FB onInterstitialDismissed");
				// Dismissing the ad is what moves on to MainActivity.
				goMain();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				CLog.d("JEH", "FB onError : " + adError.getErrorCode() + " , " + adError.getErrorMessage());
				// Marking the failure first makes a later showAd pick the Cauly ad.
				FBLoadFail = true;
				setCaulyAd();
			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Interstitial ad is loaded and ready to be displayed
				CLog.d("JEH", "FB onAdLoaded");
				// 광고 게재 가능 여부 => invalidate 여부.
				if (interstitialAd.isAdInvalidated()) {
					// 이 시점에 noti. 광고 로드 및 노출 실패에 대해서 설정 변경한다.
					CLog.d("JEH", "FB isAdInvalidated true");
                    FBLoadFail = true;
					setCaulyAd();
				} else {
					isLoadSucc = true;
					// Shows now if the search already finished and the user is still here;
					// otherwise showAd shows it later.
					if(isIntroEnd && !isHomeMove) { interstitialAd.show(); }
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

		interstitialAd.loadAd(
				interstitialAd.buildLoadAdConfig()
						.withAdListener(listener)
						.build());
	}

	/**
	 * AdvertisingIdClient blocks, so the id is read off the UI thread. Any failure yields an empty
	 * value, which onPostExecute skips.
	 */
	private class GetAdidAsyncTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			try {
				return AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext()).getId();
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String value) {
			// Pairs the push token from onCreate with the package name and advertising id.
			if(!TextUtils.isEmpty(value)) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("deviceToken", mToken);
                param.put("packageName", getPackageName());
                param.put("deviceId", value);
                CLog.d(param.toString());
                sendPushId("http://api.example/checkToken", param);
			}
		}
	}

	/**
	 * Runs either as the fallback after a com.facebook.ads failure or directly when that id is
	 * empty.
	 */
	private void setCaulyAd() {
		CaulyAdInfo adInfo = new CaulyAdInfoBuilder(Common.CAULY_AD_ID).build();

		// Cauly Interstitial 객체 생성
		interstial = new CaulyInterstitialAd();

		// Interstitial 광고 설정값 전달
		interstial.setAdInfo(adInfo);

		// Interstitial 이벤트에 대한 리스너 설정
		interstial.setInterstialAdListener(new CaulyInterstitialAdListener() {
			@Override
			public void onReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, boolean isChargeableAd) {
				CLog.d("JEH", "Cauly onReceiveInterstitialAd");
				// Interstitial 광고가 수신되었을 때 호출
				// isChargeableAd : 과금되는 광고인지 여부
				isLoadSucc = true;

				// Shown at once when the search already ended; otherwise showAd shows it when the
				// search returns.
				if(isIntroEnd) { interstial.show(); }
			}

			@Override
			public void onFailedToReceiveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd, int errorCode, String errorMsg) {
				CLog.d("JEH", "Cauly onFailedToReceiveInterstitialAd");
				// Interstitial 광고가 수신 실패 시 호출
				isLoadFail = true;
				// With no ad to wait for, MainActivity opens now if the search is done; otherwise
				// showAd sees isLoadFail and calls goMain.
				if(isIntroEnd) { goMain(); }
			}

			@Override
			public void onClosedInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
				CLog.d("JEH", "Cauly onClosedInterstitialAd");
				goMain();
			}

			@Override
			public void onLeaveInterstitialAd(CaulyInterstitialAd caulyInterstitialAd) {
				CLog.d("JEH", "Cauly onLeaveInterstitialAd");
			}
		});

		interstial.requestInterstitialAd(IntroActivity.this);
	}

	/**
	 * Called when the first search returns and again from onResume after a Home exit. Posting to
	 * the UI thread keeps the flag updates and ad show there whatever thread calls it.
	 */
	private void showAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isIntroEnd = true;
                // If no ad has loaded yet, nothing happens here, and the load callback shows it
                // later because isIntroEnd is now set.
                if (isLoadFail) {
                    goMain();
                } else {
                    if (isLoadSucc && !isHomeMove) {
                        CLog.d("JEH", "load data finished. show ad");
                        if(FBLoadFail) {
                            interstial.show();
                        } else {
                            interstitialAd.show();
                        }
                    }
                }
            }
        });

	}

	@Override
	protected void onResume() {
		// Cauly
		super.onResume();
		// The Cauly ad, once created, is told about resume, pause and destroy through these
		// lifecycle hooks.
		if (interstial != null) {
			interstial.onActivityResumed(this);
		}
		// 홈 버튼 클릭했다가 들어왔을 때만
		if(isHomeMove) {
			// Clearing the flag and retrying showAd handles an ad that loaded, or a search that
			// ended, while the user was away.
			isHomeMove = false;
			showAd();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Runs when the user leaves by their own action, such as Home, and holds back any ad until
		// onResume.
		isHomeMove = true;
	}

	@Override
	protected void onPause() {
		// Cauly
		super.onPause();
		if (interstial != null) {
			interstial.onActivityPaused(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases whichever ad objects were created.
		if(interstitialAd != null) { interstitialAd.destroy(); }
		// Cauly
		if (interstial != null) {
			interstial.onActivityDestroyed(this);
		}
	}
}
