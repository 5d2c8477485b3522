package com.solririo.bigdogupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.net.InetAddress;

/**
 * Class to check if app has enough internet access
 */
public class CheckInternet extends AsyncTask {

    /**
     * Must be set through setCustomObjectListener before execute, since doInBackground calls it
     * without a null check.
     */
    private CheckConnectionListener listener;

    /**
     * Function to check if the device has an active network.
     *
     * @param context used to get the connectivity service
     * @return a boolean value of whether the network is connected or not.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // This only checks that some network is active; it does not ask whether that network is
        // actually connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    /**
     * Function to resolve google.com, shows that in general connectivity is possible
     *
     * @return the resolved address as text, or an empty string if it could not be resolved
     */
    public String isInternetAvailable() {
        String result = "";
        try {
            // This is a blocking DNS lookup, so call it from doInBackground, not the main thread;
            // any failure leaves the empty result.
            InetAddress ipAddr = InetAddress.getByName("www.google.com");

            if (!ipAddr.equals("")) {
                result = ipAddr.toString();
            }

        } catch (Exception e) {

        }
        return result;
    }


    /**
     * Function to resolve the app's own host
     *
     * @return the resolved address as text, or an empty string if it could not be resolved
     */
    public String ownDomain() {
        String result = "";
        try {
            InetAddress ipAddr = InetAddress.getByName("www.shop-host.example");
            if (!ipAddr.equals("")) {
                result = ipAddr.toString();
            }

        } catch (Exception e) {

        }
        return result;
    }


    /**
     * This runs on the worker thread, so the listener gets its messages there and must post any UI
     * change itself.
     */
    @Override
    protected java.lang.Object doInBackground(java.lang.Object[] objects) {

        // check connectivity to Google
        String ip_google = isInternetAvailable();
        if (ip_google == "")
            listener.log_message("Internet available (www.google.com) FALSE\n");
        else
            listener.log_message("Internet available (www.google.com) TRUE\n" + ip_google + "\n");


        // check connectivity to specific domain
        String ip_owndomain = ownDomain();
        if (ip_owndomain == "")
            listener.log_message("Internet available (www.shop-host.example) FALSE\n");
        else
            listener.log_message("Internet available (www.shop-host.example) TRUE\n" + ip_owndomain + "\n");

        return null;
    }

    public interface CheckConnectionListener {
        public void log_message(String message);
    }

    public void setCustomObjectListener(CheckConnectionListener listener) {
        this.listener = listener;
    }
}
