/*
 * Stand-in for Google Play services' open-source-licences screen
 * (com.google.android.gms:play-services-oss-licenses), which Maven Central does not serve. It holds
 * only the members the app calls: an activity that shows the title it was given and no licence list.
 */
package com.google.android.gms.oss.licenses;

import androidx.appcompat.app.AppCompatActivity;
import android.os.Bundle;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
    }
}
