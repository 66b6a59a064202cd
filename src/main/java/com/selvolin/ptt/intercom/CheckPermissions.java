/*
 * Starts the setup chain. If RECORD_AUDIO is missing, it asks for it, and the result callback
 * either continues to CheckWifi or warns the user. If the permission is already granted, it goes
 * straight to CheckWifi. Apart from that, it asks for a user name when none is saved.
 */
package com.selvolin.ptt.intercom;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

public class CheckPermissions extends AppCompatActivity {
    public void doCheck() {
        // Check required permissions
        if (ActivityCompat.checkSelfPermission(MainActivity.instance(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is the case that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(
                    MainActivity.instance(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            CheckWifi.doCheck();
        }
        // This runs on both permission branches, so the user-name dialog can appear together with
        // the permission or wifi dialogs.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance());
        String userName = sharedPref.getString("userName", null);
        if (userName == null) {
            Dialogs.askForUserName(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CheckWifi.doCheck();
                } else {
                    Dialogs.warnUserDialog();
                }
                return;
            }
        }
    }
}
