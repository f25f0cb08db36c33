package com.selsatia.giza.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.TwitterStream;
import twitter4j.TwitterStreamFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Holds one shared REST instance and one shared stream instance, both built from the token pair
 * saved in the SHARED_TOKEN preferences.
 */
public class TwitterRest {

	/** Shared_token file name */
	public static final String SHARED_TOKEN = "shared_token";
	/** key to access the token */
	public static final String ACCESS_TOKEN = "access_token";
	/** key to access the token secret */
	public static final String ACCESS_TOKEN_SECRET = "access_token_secret";

	/** Consumer key. */
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	/** Consumer secret. */
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/** Twitter Instance */
	private static Twitter twitter = null;

	/** Stream API Instance */
	private static TwitterStream stream = null;

	/**
	 * get Twitter Instance.
	 * @param c Context
	 * @return twitter instance.
	 */
	public static Twitter getInstance(final Context c) {
		// Built once and then reused, so a token saved later is not picked up until
		// recreateInstance is called.
		if (twitter == null) {
			SharedPreferences prefs =
					c.getSharedPreferences(SHARED_TOKEN, Context.MODE_PRIVATE);
			ConfigurationBuilder builder = createConfigurationBuilder(
					prefs.getString(ACCESS_TOKEN, ""),
					prefs.getString(ACCESS_TOKEN_SECRET, ""));
			TwitterFactory factory = new TwitterFactory(builder.build());
			twitter = factory.getInstance();
		}
		return twitter;
	}

	/**
	 * get TwitterStream.
	 * @param c Context
	 * @return Stream Instance.
	 */
	public static TwitterStream getStream(final Context c) {
		// Cached apart from the REST instance; building one does not build the other.
		if (stream == null) {
			SharedPreferences prefs =
					c.getSharedPreferences(SHARED_TOKEN, Context.MODE_PRIVATE);
			ConfigurationBuilder builder = createConfigurationBuilder(
					prefs.getString(ACCESS_TOKEN, ""),
					prefs.getString(ACCESS_TOKEN_SECRET, ""));
			TwitterStreamFactory factory =
					new TwitterStreamFactory(builder.build());
			stream = factory.getInstance();
		}
		return stream;
	}

	/**
	 * Create a Twitter instance for the given credentials.
	 * @param accessToken access token.
	 * @param accessTokenSecret access token secret.
	 * @return instance.
	 */
	public static Twitter createComposeInstance(
			final String accessToken, final String accessTokenSecret) {
		// Returns a new instance on every call and leaves the cached ones untouched, so it can act
		// for credentials other than the saved login.
		ConfigurationBuilder builder =
				createConfigurationBuilder(accessToken, accessTokenSecret);
		TwitterFactory factory = new TwitterFactory(builder.build());
		return factory.getInstance();
	}

	/**
	 * Get Login User's access token.
	 * @param c Context
	 * @return access token.
	 */
	public static String getLoginUserToken(final Context c) {
		SharedPreferences prefs =
				c.getSharedPreferences(SHARED_TOKEN, Context.MODE_PRIVATE);
		// Reads the stored token only; no instance is created or refreshed.
		return prefs.getString(ACCESS_TOKEN, "");
	}

	/**
	 * Recreate Twitter instance.
	 * @param c Context
	 */
	public static void recreateInstance(final Context c) {
		SharedPreferences prefs =
				c.getSharedPreferences(SHARED_TOKEN, Context.MODE_PRIVATE);
		ConfigurationBuilder builder = createConfigurationBuilder(
				prefs.getString(ACCESS_TOKEN, ""),
				prefs.getString(ACCESS_TOKEN_SECRET, ""));
		// One Configuration feeds both factories, so REST and stream always share the same tokens;
		// both cached instances are replaced.
		Configuration conf = builder.build();
		// twitter API
		TwitterFactory factory = new TwitterFactory(conf);
		twitter = factory.getInstance();
		// streaming API
		TwitterStreamFactory streamFactory = new TwitterStreamFactory(conf);
		stream = streamFactory.getInstance();
	}

	/**
	 * create ConfigurationBuilder for twitter.
	 * @param accessToken access token
	 * @param accessTokenSecret access token secret.
	 * @return ConfigurationBuilder
	 */
	private static ConfigurationBuilder createConfigurationBuilder(
			final String accessToken, final String accessTokenSecret) {
		// Only the access token pair varies; every instance gets the same consumer key and secret.
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(TwitterRest.CONSUMER_KEY)
		.setOAuthConsumerSecret(TwitterRest.CONSUMER_SECRET)
		.setOAuthAccessToken(accessToken)
		.setOAuthAccessTokenSecret(accessTokenSecret);
		return builder;
	}
}
