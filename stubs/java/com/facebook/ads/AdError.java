// Stand-in for Facebook Audience Network's load error: no ad can be fetched here, so every load answers no fill.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdError {
    static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    // Answers a load with "no fill" on the main thread, after the load call has returned;
    // an ad destroyed meanwhile gets no callback.
    static void postNoFill(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !ad.isAdInvalidated()) {
                    listener.onError(ad, new AdError(NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }
}
