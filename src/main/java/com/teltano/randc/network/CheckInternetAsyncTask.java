package com.teltano.randc.network;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the internet really answers by asking the address in the system property
 * "randc.internet.check" (a public one by default) and sets NetworkStateUtility.networkState to 1
 * when it does, 0 otherwise.
 */
public class CheckInternetAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String DEFAULT_ADDRESS = "https://clients3.google.com/generate_204";

    /** The screens hand their context; the check itself needs none. */
    public CheckInternetAsyncTask(Context context) {
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("randc.internet.check", DEFAULT_ADDRESS)).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean answered) {
        NetworkStateUtility.networkState = answered ? 1 : 0;
    }
}
