/*
 * Shows a remote ranking page in a WebView, chosen by the logged-in partner's mobile number. A
 * back button walks the page history before it closes the screen. A chrome client watches load
 * progress and, at 100, posts to a handler that hides the spinner. A web client keeps navigation
 * inside the view and sends tel: links to the dialer. A broadcast receiver registered in onCreate
 * and unregistered in onDestroy closes the screen on logout, or sends the user to login when the
 * account is rejected.
 */
package com.gallano.taxi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.gallano.taxi.R;
import com.gallano.taxi.app.MainApp;

public class RankActivity extends RootActivity {
    private String Tag = getClass().getSimpleName();

    private Button mButton;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    private MainApp mMainApp;
    private MReceiver mReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);

        mMainApp = (MainApp) getApplication();

        mButton = (Button) findViewById(R.id.back_btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through the WebView history first, and closes the activity only when
                // there is no earlier page to return to.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.loading_pb);
        mProgressBar.setIndeterminate(true);
        // Any message hides the spinner; the message code is not inspected, so the code 0 sent
        // below carries no meaning.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mProgressBar.setVisibility(View.GONE);
            }
        };
        mWebView = (WebView) findViewById(R.id.rank_wb);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Nothing in this screen shows the spinner again, so it is hidden once the first
                // page load completes and stays hidden for later navigations.
                if (newProgress == 100) {
                    mHandler.sendEmptyMessage(0);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded inside the WebView; tel: links open the dialer
                if (url.indexOf("tel:") < 0) {
                    view.loadUrl(url);
                } else {
                    // indexOf finds "tel:" anywhere in the URL, not only at its start, so any URL
                    // containing it goes to the dialer instead of the WebView.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                }
                // Returning true marks the URL as handled here, so the WebView does not load it a
                // second time on its own.
                return true;
            }
        });

        // The partner's mobile number must already be present in the app data when this screen
        // opens, because it is read once to build the page URL.
        mWebView.loadUrl("https://www.taxi-rank.example/m/rank.php?mobile=" + mMainApp.getAppData().mPartner.mMobile);

        IntentFilter filter = new IntentFilter();
        filter.addAction("login_out_action");
        filter.addAction("invalid_user_action");
        mReceiver = new MReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; skipping it would leave the receiver
        // registered to a destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    class MReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("login_out_action")) {
                finish();
            } else if (intent.getAction().equals("invalid_user_action")) {
                Intent loginIntent = new Intent();
                // CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity and removes the
                // activities above it, instead of stacking a new login screen.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
                loginIntent.setClass(RankActivity.this, LoginActivity.class);
                RankActivity.this.startActivity(loginIntent);
                RankActivity.this.finish();
            }
        }
    }
}
