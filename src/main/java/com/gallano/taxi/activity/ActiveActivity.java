/*
 * Shows a web page in an embedded WebView, with a spinner that hides once loading reaches 100
 * percent. The back button walks the WebView's history before closing the screen. Links stay
 * inside the WebView, except tel: links, which open the dialer. A receiver closes the screen on a
 * logout broadcast, or returns to LoginActivity on an invalid-user broadcast.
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

public class ActiveActivity extends RootActivity
{
  private String Tag = getClass().getSimpleName();
  private Button mButton;
  private WebView mWebView;
  private ProgressBar mProgressBar;
  private Handler mHandler;
  private MReceiver mReceiver;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_actives);

    mButton = (Button) findViewById(R.id.back_btn);
    mButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Back steps through pages already visited, and only when no history is left does it close
        // the activity.
        if (mWebView.canGoBack())
        {
          mWebView.goBack();
        }
        else
        {
          finish();
        }
      }
    });

    mProgressBar = (ProgressBar) findViewById(R.id.loading_pb);
    mProgressBar.setIndeterminate(true);
    // The progress callback only posts an empty message, so the message contents are ignored. This
    // handler, created on the main thread in onCreate, then hides the spinner.
    mHandler = new Handler()
    {

      @SuppressWarnings("deprecation")
      @Override
      public void handleMessage(Message msg)
      {
        mProgressBar.setVisibility(View.GONE);
      }

    };
    mWebView = (WebView) findViewById(R.id.active_wb);
    mWebView.setWebChromeClient(new WebChromeClient()
    {
      @Override
      public void onProgressChanged(WebView view, int progress)
      {
        if (progress == 100)
        {
          mHandler.sendEmptyMessage(0);
        }
        super.onProgressChanged(view, progress);
      }
    });

    mWebView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Any URL containing tel: anywhere, not just as a prefix, goes to the dialer. Both
        // branches return true, so the WebView never loads a URL on its own and ordinary links are
        // loaded explicitly here.
        if (url.indexOf("tel:") < 0)
        {
          view.loadUrl(url);
        }
        else
        {
          startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
        }
        return true;
      }
    });
    // Loading starts only after both clients are attached, so the first page's progress and links
    // go through them.
    mWebView.loadUrl("http://m.taxi.example/list.php?type=partner");

    IntentFilter filter = new IntentFilter();
    filter.addAction("login_out_action");
    filter.addAction("invalid_user_action");
    mReceiver = new MReceiver();
    registerReceiver(mReceiver, filter);
  }

  @Override
  public void onDestroy()
  {
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  class MReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals("login_out_action"))
      {
        finish();
      }
      else if (intent.getAction().equals("invalid_user_action"))
      {
        Intent loginIntent = new Intent();
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.putExtra("login_out_reason", intent.getStringExtra("login_out_reason"));
        loginIntent.setClass(ActiveActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
      }
    }
  }

}
