package com.mellerix.bhtsdk.barcode;

import android.content.pm.ApplicationInfo;

//! SDK内部のユーティリティ。
class Utils {

    /**
     * Tells whether the app that called {@link BarcodeManager#create} is a system app.
     * @return true when its ApplicationInfo has FLAG_SYSTEM.
     */
    static boolean isSystemApp() {
        return (BarcodeManager.sAppContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
