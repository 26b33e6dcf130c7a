package com.teltano.randc;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ironsource.mediationsdk.IronSource;

/**
 * Streams the voice message from the AUDIO_URL extra. AUDIO_TOTAL_TIME gives its length in
 * milliseconds as a decimal string.
 */
public class ListenToVoiceMessage extends AppCompatActivity implements MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private ImageView Back;

    private ImageButton Play, Stop;

    private SeekBar Seekbar;

    private Chronometer RunningTime;

    private TextView TotalTime;

    private String AudioUrl, AudioLength;

    private LinearLayout Loading;

    private boolean AudioIsPlaying = false;

    private MediaPlayer mPlayer = null;

    /**
     * Formats whole seconds as mm:ss, so 125 gives "02:05". Minutes are not capped at 59, so 3600
     * gives "60:00".
     */
    private String secondsToString(int pTime) {

        return String.format("%02d:%02d", pTime / 60, pTime % 60);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_to_voice_message);


        //Initialising the variables

        Back = findViewById(R.id.LTVM_BACK_BUTTON);
        Play = findViewById(R.id.LTVM_PLAY);
        Stop = findViewById(R.id.LTVM_STOP);
        Seekbar = findViewById(R.id.LTVM_SEEK_BAR);
        RunningTime = findViewById(R.id.LTVM_RUINNING_TIME);
        TotalTime = findViewById(R.id.LTVM_TOTAL_TIME);
        Loading = findViewById(R.id.LTVM_LOADING);

        //Getting the Audio message intent

        Intent Audio = getIntent();
        AudioUrl = Audio.getStringExtra("AUDIO_URL");
        AudioLength = Audio.getStringExtra("AUDIO_TOTAL_TIME");

        //Close activity when back is clicked
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        //Initialising play and stop buttons as well as their relative layouts

            Play.setVisibility(View.GONE);
            Stop.setVisibility(View.GONE);
            Seekbar.setVisibility(View.GONE);
            RunningTime.setVisibility(View.GONE);
            TotalTime.setVisibility(View.GONE);
            Loading.setVisibility(View.VISIBLE);

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPlayer.setDataSource(AudioUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

        //Prepare media player

        mPlayer.setOnPreparedListener(ListenToVoiceMessage.this);
        // onPrepared runs once preparation finishes and reveals the controls.
        mPlayer.prepareAsync();

        //Use a handler to determine the current progress

        final Handler handler = new Handler();
        // Runs now on the UI thread, then reposts itself every second through the handler until
        // the screen is closing. Each run moves the seek bar to the playback position in whole
        // seconds.
        ListenToVoiceMessage.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(AudioIsPlaying) {
                int mCurrentPosition = mPlayer.getCurrentPosition() / 1000; // In seconds
                Seekbar.setProgress(mCurrentPosition);
            }
                if (!isFinishing()) {
                    handler.postDelayed(this, 1000);
                }
            }
        });


        //When Play is clicked

        Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!AudioIsPlaying) {

                    // If the media player is not playing

                Play.setVisibility(View.GONE);
                Stop.setVisibility(View.VISIBLE);

                mPlayer.start();

                // The chronometer starts from the playback position, so after a pause it goes on
                // from where the audio stopped.
                RunningTime.setBase(SystemClock.elapsedRealtime() - mPlayer.getCurrentPosition());
                RunningTime.start();
                AudioIsPlaying = true;

            }
        }});

        //When Stop is clicked

        Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(AudioIsPlaying) {

                    // If the media player is playing

                Stop.setVisibility(View.GONE);
                Play.setVisibility(View.VISIBLE);

                mPlayer.pause();

                RunningTime.stop();
                RunningTime.setBase(SystemClock.elapsedRealtime());

                AudioIsPlaying = false;
            }
        }});

        //When successfully completed playing

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // On completion the buttons and the clock are reset so that Play shows again.
            @Override
            public void onCompletion(MediaPlayer mp) {

                Stop.setVisibility(View.GONE);
                Play.setVisibility(View.VISIBLE);

                RunningTime.stop();
                RunningTime.setBase(SystemClock.elapsedRealtime());

                    AudioIsPlaying = false;
                }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The player is stopped only while it is playing; either way it is released.
        if(AudioIsPlaying) {

            // If we try and close this activity while the audio is still playing

            Stop.setVisibility(View.GONE);
            Play.setVisibility(View.VISIBLE);

            mPlayer.stop();

            RunningTime.stop();
            RunningTime.setBase(SystemClock.elapsedRealtime());

            AudioIsPlaying = false;
        }
        mPlayer.release();
    }


    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(this);
        // Leaving the foreground closes the screen, and onDestroy then stops any playback.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        Loading.setVisibility(View.GONE);
        Play.setVisibility(View.VISIBLE);
        Stop.setVisibility(View.GONE);
        Seekbar.setVisibility(View.VISIBLE);
        RunningTime.setVisibility(View.VISIBLE);
        TotalTime.setVisibility(View.VISIBLE);

        // For example, "65000" ms gives 65 s, shown as "01:05".
        String AudioTime = secondsToString(Integer.parseInt(AudioLength)/1000);
        TotalTime.setText(AudioTime);

        // Progress counts whole seconds from 0, so a 65 s message gives a range of 0 to 64.
        Seekbar.setMax((Integer.parseInt(AudioLength)/1000)-1);

        Seekbar.setOnTouchListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * Every touch is consumed, so the seek bar only shows progress and cannot be dragged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return true;
    }

}
