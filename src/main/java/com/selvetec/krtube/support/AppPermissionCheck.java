/*
 * Checks runtime permissions and asks the user for any not yet granted. hasPermission fills
 * requestPermissionList with the missing ones, and requestUsePermission asks for exactly that
 * list. hasPermission must therefore run first, and the context must be an Activity for the
 * request to be made.
 */
package com.selvetec.krtube.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AppPermissionCheck {
    private Context mContext;
    private ArrayList<String> requestPermissionList;

    public AppPermissionCheck(Context context) {
        mContext = context;
    }

    public boolean hasPermission(String[] accessPermission) {

        int missingCount = 0;

        // A fresh list on each call, so entries from an earlier check never carry into the next
        // request.
        requestPermissionList = new ArrayList<String>();
        requestPermissionList.clear();

        for (int p = 0; p < accessPermission.length; p++) {

            // Below API 23 nothing is added, so the result is always true there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, accessPermission[p])
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionList.add(accessPermission[p]);
                    missingCount++;
                }
            }

        }
        if (missingCount > 0)
            return false;
        else
            return true;
    }

    public void requestUsePermission(int REQUEST_ID_USE) {

        String[] requestPermission = new String[0];
        requestPermission = requestPermissionList.toArray(requestPermission);

        // With every permission granted the list is empty and no dialog is shown; otherwise the
        // answer reaches the Activity's onRequestPermissionsResult with REQUEST_ID_USE as its
        // request code.
        if (requestPermissionList.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions((Activity)mContext,
                        requestPermission, REQUEST_ID_USE);
            } else {
                ActivityCompat.requestPermissions((Activity)mContext,
                        requestPermission, REQUEST_ID_USE);
            }
        }
    } // requestUsePermission ()
}
