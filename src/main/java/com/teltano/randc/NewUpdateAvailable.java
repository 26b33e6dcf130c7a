package com.teltano.randc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Opened by Home when Apps/RandomChat/MetaData names a newer version: tells the user and opens the
 * app's store page. Back leaves it.
 */
public class NewUpdateAvailable extends AppCompatActivity {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.teltano.randc";

    private Button Update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_update_available);

        Update = findViewById(R.id.NUA_UPDATE);
        Update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)));
                } catch (Exception ignored) {
                }
            }
        });
    }
}
