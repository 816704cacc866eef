/*
 * Formats a count with thousands grouping and an English suffix, for example 1234567 becomes
 * "1,234,567 views".
 */
package com.selvetec.krtube.support;

import java.text.DecimalFormat;

public class YTUtils {
    public static String getViewCnt(long count){
        // The grouping separator follows the default locale.
        DecimalFormat decFormat = new DecimalFormat("#,###");
        return decFormat.format(count) + " views";
    }

    public static String getLiveViewCnt(long count){
        DecimalFormat decFormat = new DecimalFormat("#,###");
        return decFormat.format(count) + " watching";
    }

    public static String getVideoCnt(long count){
        DecimalFormat decFormat = new DecimalFormat("#,###");
        return decFormat.format(count) + " videos";
    }
}
