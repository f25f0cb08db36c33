package com.selsatia.giza;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a YouTube video, started with its youtube_id, in a web view of the video's embed page.
 */
public class YoutubeVideoActivity extends Activity {

    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The player needs a chrome client to go full screen and play.
        mWebView.setWebChromeClient(new WebChromeClient());
        setContentView(mWebView);
        mWebView.loadUrl(EMBED_URL + videoId(getIntent().getStringExtra("youtube_id")));
    }

    /**
     * The id is what is left of the link once its address is cut off, so it can still hold the
     * link's parameters, for example "abc123&t=10s" or "watch?v=abc123".
     */
    static String videoId(String id) {
        int v = id.indexOf("v=");
        if (v >= 0) {
            id = id.substring(v + 2);
        }
        return id.split("[?&#/]")[0];
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
