/*
 * Fetches the filter data for FilterFragment off the main thread with one HTTP GET, sending
 * MainActivity.USR and MainActivity.APP as query parameters. loadInBackground returns the whole
 * body as one string, or null on a non-OK status, an empty body or an I/O error.
 */
package br.com.lorveto.rastreamento;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class FilterLoader extends AsyncTaskLoader<String>{
    private static final String TAG = "FLEETAPP-" + FilterLoader.class.getSimpleName();

    FilterLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is kept, so each start of the loader sends a new request.
        forceLoad();
    }

    @Override
    public String loadInBackground() {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        String solution = null;

        try {

            Uri uri = Uri.parse("https://tracking.example/app/filter").buildUpon()
                    .appendQueryParameter("usr", MainActivity.USR)
                    .appendQueryParameter("app", MainActivity.APP).build();
            URL url = new URL(uri.toString());

            urlConnection = (HttpURLConnection) url.openConnection();
            // Each timeout is 3000 ms. Exceeding one throws SocketTimeoutException, an
            // IOException, so the method returns null.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            // The finally block still runs on this early return and on the ones below.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null)
                return null;

            StringBuilder buffer = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line breaks, so a multi-line body is joined into one line.
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }

            if (buffer.length() == 0) {
                return null;
            }

            solution = buffer.toString();
            return solution;

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException error ", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // A failure while closing the reader is only logged and never changes the result.
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "error closing reader ", e);
                }
            }
        }
        // Reached only after an IOException, while solution is still null.
        return solution;
    }
}
