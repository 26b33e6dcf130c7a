package com.teltano.randc.giphy;

import android.app.Activity;
import android.content.Intent;

/**
 * The app's GIF picker: start() opens GiphyPickerActivity for result REQUEST_CODE, which hands
 * back the chosen GIF's URL as the result's data.
 */
public class Giphy {

    public static final int REQUEST_CODE = 10012;

    public static class Builder {
        private final Activity activity;
        private final String apiKey;
        private long maxFileSize = Long.MAX_VALUE;

        public Builder(Activity activity, String apiKey) {
            this.activity = activity;
            this.apiKey = apiKey;
        }

        /** GIFs larger than this many bytes are left out of the results. */
        public Builder maxFileSize(long bytes) {
            maxFileSize = bytes;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, GiphyPickerActivity.class);
            intent.putExtra(GiphyPickerActivity.EXTRA_API_KEY, apiKey);
            intent.putExtra(GiphyPickerActivity.EXTRA_MAX_FILE_SIZE, maxFileSize);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
