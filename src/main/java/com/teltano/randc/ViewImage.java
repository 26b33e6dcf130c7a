/*
 * Shows one image, whose URL arrives in the IMAGE_URL intent extra, in a zoomable full-screen
 * view. It tries Picasso's offline cache first and falls back to a normal network load. The
 * activity finishes on the close button, on back, and whenever it is paused. Pause and resume are
 * forwarded to IronSource.
 */
package com.teltano.randc;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ironsource.mediationsdk.IronSource;
import com.jsibbold.zoomage.ZoomageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class ViewImage extends AppCompatActivity  {

    private ZoomageView BigImage;
    private String Image;
    private ImageView Close;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 11) {
            // FLAG_SECURE stops screenshots of this window and keeps it from appearing on
            // non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_view_image);
        //get image
        Image = getIntent().getStringExtra("IMAGE_URL");
        BigImage = (ZoomageView) findViewById(R.id.VI_ZoomageView);
        Close = (ImageView) findViewById(R.id.VI_CLOSE_BUTTON);

//turn off logs
        Picasso picasso = Picasso.get();
        picasso.setLoggingEnabled(false);
        picasso.setIndicatorsEnabled(false);
        // NetworkPolicy.OFFLINE serves the image only from cache. A cache miss reaches onError,
        // which reloads the same URL with the default policy.
        picasso.load(Image).networkPolicy(NetworkPolicy.OFFLINE).into(BigImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                //not in the offline cache, load it normally
                Picasso picasso = Picasso.get();
                picasso.setLoggingEnabled(false);
                picasso.setIndicatorsEnabled(false);
                picasso.load(Image).into(BigImage);


            }
        });

        Close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
        // Because it finishes on every pause, the viewer is closed whenever it leaves the
        // foreground, for example on an app switch, and must be launched again to see the image.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

}
