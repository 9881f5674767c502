package com.fenvozo.livestore.apps;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.List;

import io.realm.Realm;

public class LTVApp extends Application {

    /** The app's version name, which the panel's app_version is compared with. */
    public static String versionName;
    /** The live categories, "All" first, as m2.p builds them. */
    public static List r;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "0";
        }
        Realm.init(this);
    }
}
