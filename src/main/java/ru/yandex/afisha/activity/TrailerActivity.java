/*
 * Plays a trailer from the URI passed in the launching intent, in a VideoView with a
 * MediaController. A progress dialog covers loading and is dismissed when the video is prepared or
 * fails. Cancelling the dialog closes the activity, and so does the end of playback.
 */
package ru.yandex.afisha.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ru.yandex.afisha.R;
import ru.yandex.afisha.util.StatUtils;

/**
 * Activity for trailers
 */
public class TrailerActivity extends BaseActivity {
    private MediaController mc;
    private boolean resume = false;
    private VideoView video;

    /**
     * The dialog of the running activity. onCreate builds and shows a dialog only while it is
     * null; actionStartActivity and onDestroy reset it, so a recreated activity shows its own.
     */
    private static ProgressDialog sProgress;

    /**
     * Entry point. It clears any leftover dialog reference so the new activity builds its own, and
     * passes the URI under the "url" extra that onCreate reads.
     */
    public static void actionStartActivity(Activity fromActivity, String uri) {
        sProgress = null;
        Intent i = new Intent(fromActivity, TrailerActivity.class);
        i.putExtra("url", uri);
        fromActivity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatUtils.logEvent(getString(R.string.show_trailer_event));

        setContentView(R.layout.activity_trailer);
        String url = getIntent().getStringExtra("url");
        Uri uri = Uri.parse(url);
        video = (VideoView) findViewById(R.id.video);
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        if (sProgress == null) {
            sProgress = new ProgressDialog(this);
            sProgress.setMessage(getResources().getString(R.string.dlg_msg_trailer_download));
            sProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            sProgress.show();
        }

        // Once the video is prepared, the dialog is hidden, the controls appear and playback
        // starts. resume is set so later onResume calls show the controls again.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                sProgress.dismiss();
                mc.show();
                video.start();
                resume = true;
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sProgress.dismiss();

                // The dialog is hidden first; returning false leaves the error itself to
                // VideoView's default handling.
                return false;
            }
        });

        mc = new MediaController(this);
        mc.setAnchorView(video);
        mc.setMediaPlayer(video);
        video.setMediaController(mc);
        video.setVideoURI(uri);
        // Calling start before preparation only records the request; VideoView begins playback
        // once prepared.
        video.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before preparation resume is false, so no controller is shown over the loading dialog.
        if (resume) {
            mc.show();
        }
    }

    @Override
    protected void onPause() {
        video.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops playback, then dismisses and clears the static dialog so it does not outlive this
        // activity.
        video.stopPlayback();
        if (sProgress != null) {
            sProgress.dismiss();
            sProgress = null;
        }
        super.onDestroy();
    }
}
