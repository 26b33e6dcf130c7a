/*
 * Each tap on Search clears the results and starts a new thread. The thread fetches the API's JSON
 * and turns it into a list of URLs, and runOnUiThread passes that list to showResults. showResults
 * adds one ImageView per URL and has Glide load it. Tapping a GIF sets its URL as the result and
 * finishes the activity. The only thing handed between the threads is the returned list.
 */
package com.teltano.randc.giphy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.teltano.randc.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches GIFs through the GIPHY search API, whose address is the system property
 * "randc.giphy.api" (GIPHY's by default), lists those not larger than the maximum size, and hands
 * back the tapped one's URL with RESULT_OK. Back hands back RESULT_CANCELED.
 */
public class GiphyPickerActivity extends AppCompatActivity {

    /**
     * The extra keys that Giphy.Builder writes into the starting intent.
     */
    static final String EXTRA_API_KEY = "API_KEY", EXTRA_MAX_FILE_SIZE = "MAX_FILE_SIZE";
    private static final String DEFAULT_ADDRESS = "https://api.giphy.com/v1/gifs/search";

    private EditText SearchText;
    private Button Search;
    private LinearLayout Results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_giphy_picker);

        SearchText = findViewById(R.id.GP_SEARCH_TEXT);
        Search = findViewById(R.id.GP_SEARCH);
        Results = findViewById(R.id.GP_RESULTS);

        Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String query = SearchText.getText().toString().trim();
                // Cleared when tapped: two quick taps start two threads, and both lists are
                // appended in whichever order they finish.
                Results.removeAllViews();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final ArrayList<String> urls = search(query);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResults(urls);
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private ArrayList<String> search(String query) {
        ArrayList<String> urls = new ArrayList<>();
        // Without the extra, the limit is Long.MAX_VALUE and every GIF passes.
        long maxFileSize = getIntent().getLongExtra(EXTRA_MAX_FILE_SIZE, Long.MAX_VALUE);
        try {
            // The key and the query are URL-encoded. A missing API key makes encode throw, which
            // the catch below turns into an empty result.
            String address = System.getProperty("randc.giphy.api", DEFAULT_ADDRESS)
                    + "?api_key=" + URLEncoder.encode(getIntent().getStringExtra(EXTRA_API_KEY), "UTF-8")
                    + "&q=" + URLEncoder.encode(query, "UTF-8") + "&limit=25";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = new URL(address).openStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read() returns -1, buffering the whole response body before it is
                // parsed.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            JSONArray data = new JSONObject(body.toString("UTF-8")).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject original = data.getJSONObject(i).getJSONObject("images").getJSONObject("original");
                // A missing size counts as 0 and always passes. With a limit of 2 000 000, a 1 500
                // 000-byte GIF is kept and a 3 000 000-byte one is dropped.
                if (Long.parseLong(original.optString("size", "0")) <= maxFileSize) {
                    urls.add(original.getString("url"));
                }
            }
        } catch (Exception ignored) {
        }
        return urls;
    }

    private void showResults(ArrayList<String> urls) {
        for (final String url : urls) {
            ImageView gif = new ImageView(this);
            // The URL serves as the view's content description, so each result can be told apart
            // by it.
            gif.setContentDescription(url);
            gif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK, new Intent().setData(Uri.parse(url)));
                    finish();
                }
            });
            // Full width and a fixed height of 400 pixels for each result.
            Results.addView(gif, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
            Glide.with(this).asGif().load(url).into(gif);
        }
    }
}
