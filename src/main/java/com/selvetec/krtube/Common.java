package com.selvetec.krtube;

/**
 * App-wide settings. The ad ids and versions are defaults that IntroActivity overwrites with what
 * the app's server answers; they let the app start when the server can't be reached.
 */
public class Common {
    /** Debug logging. False in release, which also turns on the push-token registration. */
    public static final boolean IS_LOG = false;
    /** Built for the Play Store: the exit dialog offers "Write a review". */
    public static final boolean IS_PLAYSTORE = true;
    /** Selects which of the CHANNEL_NAME lists titles the main pages. */
    public static final int APPTYPE = 0;

    /** Titles of the four main pages. */
    public static final String[] CHANNEL_NAME1 = {"Home", "Channel", "Playlist", "My"};
    public static final String[] CHANNEL_NAME2 = CHANNEL_NAME1;
    public static final String[] CHANNEL_NAME3 = CHANNEL_NAME1;
    public static final String[] CHANNEL_NAME4 = CHANNEL_NAME1;

    /** Videos opened since the last interstitial. */
    public static int SHOW_VIDEO_CNT = 0;

    public static String FB_FULL_AD_ID = "fb-full-placeholder";
    public static String FB_FULL_AD_ID2 = "fb-full2-placeholder";
    public static String FB_BANNER_AD_ID = "fb-banner-placeholder";
    public static String FB_RECT_AD_ID = "fb-rect-placeholder";
    public static String CAULY_AD_ID = "cauly-placeholder";
    /** The newest versionCode; above the app's own, the intro asks for an update. */
    public static String SERVER_VER = "0";
    /** 1 or more shows the download features. */
    public static String POPUP_VER = "0";
}
