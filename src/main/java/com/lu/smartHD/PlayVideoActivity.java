/*
 * Plays one video whose path comes in the intent extra "key_extra_play_video_path". The video is
 * loaded again on every start, starts from the beginning once prepared, rewinds on completion and
 * stops on every stop.
 */
package com.lu.smartHD;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Id;
import app.ui.Menu2;

public class PlayVideoActivity extends AppCompatActivity {
    MediaController mediaController;
    private String videoPath;
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("key_extra_play_video_path");
        setContentView(Menu2.d);
        videoView = findViewById(Id.Y0);
        videoView.setZOrderMediaOverlay(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Below N, playback is paused here; from N onward it only stops in onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoView.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
       setupVideoPlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.stopPlayback();
    }

    private void setupVideoPlayer() {
        videoView.setVideoURI(Uri.parse(this.videoPath));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The media controller is attached only once a video size is reported, and a new
                // controller is made on each size change.
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
                        mediaController = new MediaController(PlayVideoActivity.this);
                        videoView.setMediaController(mediaController);
                        mediaController.setMediaPlayer(videoView);
                    }

                });
                // Seeking to 0 before start makes each return from a stop replay from the
                // beginning.
                videoView.seekTo(0);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds without starting again, so the video stays at its first frame.
                videoView.seekTo(0);
            }
        });
    }

}
