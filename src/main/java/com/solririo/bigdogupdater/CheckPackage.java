package com.solririo.bigdogupdater;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Class to check if required packages are found
 */
public class CheckPackage {

    Context context;

    public CheckPackage(Context context){
        this.context = context;

    }

    /**
     * Function to check if a particular package is installed
     * @param targetPackage name of the package to look for
     * @return true if the package is installed
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm=context.getPackageManager();
        try {
            // Throws NameNotFoundException when the package is not installed; the returned info
            // itself is not used.
            pm.getPackageInfo(targetPackage,PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
