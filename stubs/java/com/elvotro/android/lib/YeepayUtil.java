package com.elvotro.android.lib;

import android.content.Context;

/**
 * Stand-in for the I21B reader SDK (not available here): package numbers of the AID and public
 * key downloads, kept while the app runs.
 */
public class YeepayUtil {
    private static int aidPackageNo = 1;
    private static int pubkeyPackageNo = 1;

    public static int getAidPackageNo(Context context) {
        return aidPackageNo;
    }

    public static void setAidPackageNo(Context context, int no) {
        aidPackageNo = no;
    }

    public static void setPubkeyPackageNo(Context context, int no) {
        pubkeyPackageNo = no;
    }
}
