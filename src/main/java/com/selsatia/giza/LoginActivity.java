package com.selsatia.giza;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsatia.giza.background.StreamService;
import com.selsatia.giza.db.TwitterDbHelper;
import com.selsatia.giza.tools.GizaHelper;
import com.selsatia.giza.twitter.TwitterRest;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs an account in with OAuth: the authorization page is shown in a web view, whose client
 * catches the callback with its verifier. Started with add_account to add a second account.
 */
public class LoginActivity extends AppCompatActivity {

    /** Where the authorization page sends the browser back to. */
    public static final String CALLBACK_URL = "giza://callback";

    private Twitter mTwitter;
    private RequestToken mRequestToken;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mWebView = (WebView) findViewById(R.id.login_web);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // A denied sign-in comes back without a verifier.
                String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                if (verifier == null) {
                    failLogin();
                } else {
                    new AccessTokenTask().execute(verifier);
                }
                return true;
            }
        });
        // A fresh instance without any access token, apart from the saved login.
        mTwitter = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(TwitterRest.CONSUMER_KEY)
                .setOAuthConsumerSecret(TwitterRest.CONSUMER_SECRET)
                .build()).getInstance();
        new RequestTokenTask().execute();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    /**
     * Tells the user and leaves the stored account as it was.
     */
    private void failLogin() {
        GizaHelper.makeToast(R.string.toast_login_failed, this, R.color.bg_red);
        leave();
    }

    /**
     * Returns to the stored account when there is one, or closes the app.
     */
    private void leave() {
        if (!"".equals(TwitterRest.getLoginUserToken(this))) {
            startMain();
        }
        finish();
    }

    private void startMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

        @Override
        protected RequestToken doInBackground(Void... params) {
            try {
                return mTwitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            if (requestToken == null) {
                failLogin();
            } else {
                mRequestToken = requestToken;
                mWebView.loadUrl(requestToken.getAuthorizationURL());
            }
        }
    }

    private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

        @Override
        protected AccessToken doInBackground(String... verifier) {
            try {
                return mTwitter.getOAuthAccessToken(mRequestToken, verifier[0]);
            } catch (TwitterException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            if (accessToken == null) {
                failLogin();
                return;
            }
            Context context = LoginActivity.this;
            GizaHelper.getDbInstance(context).replace("account", null, TwitterDbHelper.mapAccount(accessToken));
            getSharedPreferences(TwitterRest.SHARED_TOKEN, Context.MODE_PRIVATE).edit()
                    .putString(TwitterRest.ACCESS_TOKEN, accessToken.getToken())
                    .putString(TwitterRest.ACCESS_TOKEN_SECRET, accessToken.getTokenSecret())
                    .apply();
            TwitterRest.recreateInstance(context);
            GizaHelper.clearUserDbInstance();
            // The stream still runs with the previous account's token.
            if (!StreamService.isStreamOff()) {
                GizaHelper.stopStreamService(context);
            }
            // MainActivity fills in the new account's profile.
            startMain();
            finish();
        }
    }
}
