/*
 * Retries the box connection until it succeeds, then hands over to AppMainActivity. onStart posts
 * mConnectRunnable, which runs one ConnectTask in the background. The task calls connect and
 * reports isConnected, and any IOException counts as a failure. On the main thread, success starts
 * AppMainActivity and finishes this screen. Failure posts the runnable again after
 * RETRY_DELAY_MILLIS. onStop removes pending retries.
 */
package com.valvifen.cfx.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.inject.Inject;
import com.valvifen.alberio.cfx.communication.ICfxCommunication;
import com.valvifen.alberio.roboguicehelper.RoboAppCompatActivity;
import com.valvifen.cfx.app.R;

import java.io.IOException;

/**
 * Shown while the box does not answer. Tries to connect once a second and returns to the main
 * screen as soon as the box answers.
 */
public class ConnectingActivity extends RoboAppCompatActivity {

    private static final int RETRY_DELAY_MILLIS = 1000;

    @Inject
    private ICfxCommunication mCfxCommunication;

    /**
     * Created as a field, so it binds to the looper of the main thread that constructs the
     * activity. onPostExecute also runs on that thread.
     */
    private final Handler mRetryHandler = new Handler();
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            new ConnectTask().execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRetryHandler.post(mConnectRunnable);
    }

    @Override
    protected void onStop() {
        // Removing callbacks stops only queued retries. A ConnectTask already running still
        // delivers its result.
        mRetryHandler.removeCallbacks(mConnectRunnable);
        super.onStop();
    }

    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                mCfxCommunication.connect();
                return mCfxCommunication.isConnected();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            // Once finish has been called, a late result is ignored, so a second AppMainActivity
            // is never started from it.
            if (isFinishing()) {
                return;
            }
            if (connected) {
                startActivity(new Intent(ConnectingActivity.this, AppMainActivity.class));
                finish();
            } else {
                mRetryHandler.postDelayed(mConnectRunnable, RETRY_DELAY_MILLIS);
            }
        }
    }
}
