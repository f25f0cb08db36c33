/*
 * Opens the app-wide database, which holds only the account table of access tokens and profile
 * data. It also turns twitter4j objects into ContentValues rows whose keys match the columns
 * created here and in UserDbHelper. The status mappers share saveUrls, which rewrites the tweet
 * text and gathers link and picture URLs. mapUserCache adds follow flags through checkFriendship,
 * and mapMessage adds photo URLs through getMessagePhoto. No mapper touches a database itself, so
 * callers choose the table and run the insert or update.
 */
package com.selsatia.giza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selsatia.giza.tools.GizaHelper;

import twitter4j.DirectMessage;
import twitter4j.ExtendedMediaEntity;
import twitter4j.Friendship;
import twitter4j.Location;
import twitter4j.MediaEntity;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserList;
import twitter4j.auth.AccessToken;

public class TwitterDbHelper extends SQLiteOpenHelper {
	/**
	 * PHOTO_MEDIA and GIF_MEDIA are compared with entity getType() results, while INSTAGRAM_MEDIA
	 * is only searched for as a substring of expanded link URLs.
	 */
	private static final String PHOTO_MEDIA = "photo";
	private static final String GIF_MEDIA = "animated_gif";
	private static final String INSTAGRAM_MEDIA = "instagram";
	public static final String MP4 = ".mp4";
	/**
	 * mapStatusDivider stores this marker in the retweeter column, so a divider row can be told
	 * apart from a retweet row, whose retweeter holds a display name.
	 */
	public static final String DIVIDER = "divider";

	public TwitterDbHelper(Context context) {
		// Name and version come from TwitterContract, and raising VERSION makes SQLiteOpenHelper
		// call onUpgrade on the next open.
		super(context, TwitterContract.DataBase.NAME, null, TwitterContract.DataBase.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// account is keyed by the access token string, not by a user id: mapAccount fills _id and
		// access_token_secret, and mapAccountUser later fills the profile columns without touching
		// that key.
		db.execSQL("CREATE TABLE IF NOT EXISTS account (_id TEXT PRIMARY KEY," +
                "access_token_secret TEXT,name TEXT,screen_name TEXT," +
                "image TEXT,description TEXT,favorite_tweet_count INTEGER," +
                "follower_count INTEGER,following_count INTEGER," +
                "tweet_count INTEGER,location TEXT,website TEXT,real_website TEXT," +
                "is_verified INTEGER,is_following INTEGER," +
				"is_followby INTEGER,cache_user_id INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table dropped here belongs to the per-account schema; account is not dropped and
        // onCreate is not called, so account rows stay through an upgrade.
        db.execSQL("DROP TABLE IF EXISTS home");
        db.execSQL("DROP TABLE IF EXISTS list");
        db.execSQL("DROP TABLE IF EXISTS list_status");
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS mention");
        db.execSQL("DROP TABLE IF EXISTS search");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS user_cache");
        db.execSQL("DROP TABLE IF EXISTS follower_cache");
        db.execSQL("DROP TABLE IF EXISTS tweet_cache");
        db.execSQL("DROP TABLE IF EXISTS favorite_cache");
        db.execSQL("DROP TABLE IF EXISTS retweet_of_me");
        db.execSQL("DROP TABLE IF EXISTS search_cache");
        db.execSQL("DROP TABLE IF EXISTS trend");
        db.execSQL("DROP TABLE IF EXISTS dm_user");
	}

	/**
	 * For a retweet, author, text, counts and URLs come from the retweeted status, while _id,
	 * created_at and the favorite and retweet flags come from the outer status. retweeter is the
	 * outer author's name with the suffix appended, so "Ann" and " retweeted" give "Ann
	 * retweeted". reply_to_status_id comes from replyId, not from the status.
	 */
	public static ContentValues mapStatus(Status status, boolean isRetweet,
                                            String retweeter, long replyId) {
		ContentValues values = new ContentValues();
		User user;
        Status current;
        if (isRetweet) {
            current = status.getRetweetedStatus();
            user = current.getUser();
            values.put("retweeter", status.getUser().getName() + retweeter);
        } else {
            current = status;
            user = status.getUser();
        }
        values.put("user_id", user.getId());
        // origin_text keeps the raw text behind an "@screenName: " prefix, whereas the text column
        // that saveUrls writes has short links swapped for display URLs.
        values.put("origin_text", "@" + user.getScreenName() + ": " + current.getText());

        values.put("_id", status.getId());
        values.put("created_at", status.getCreatedAt().getTime());
        values.put("retweet_id", status.getCurrentUserRetweetId());
        values.put("is_favorite", status.isFavorited() ? 1 : 0);
        values.put("is_retweet", status.isRetweet() ? 1 : 0);
        values.put("is_retweeted_by_me", status.isRetweeted() ? 1 : 0);
        values.put("reply_to_status_id", replyId);
        values.put("retweet_count", current.getRetweetCount());
        values.put("favorite_count", current.getFavoriteCount());
        // saveUrls writes text, real_url and photo_url into this same ContentValues object and
        // returns it.
        values = saveUrls(current, values);
        return values;
    }

	/**
	 * A divider row carries only _id, user_id, text and the DIVIDER marker, with no created_at or
	 * counts, so readers must check retweeter before treating a row as a status.
	 */
	public static ContentValues mapStatusDivider(long statusId, long userId, String text) {
		ContentValues values = new ContentValues();
		values.put("_id", statusId);
		values.put("user_id", userId);
		values.put("retweeter", DIVIDER);
		values.put("text", text);
		return values;
	}


	/**
	 * _id is the Twitter user id, which suits the user and dm_user tables; screen_name is stored
	 * with a leading "@", and website/real_website hold the profile link's display and expanded
	 * forms.
	 */
	public static ContentValues mapUser(User user) {
		ContentValues values = new ContentValues();
		values.put("_id", user.getId());
		values.put("name", user.getName());
		values.put("screen_name", "@" + user.getScreenName());
		values.put("description", user.getDescription());
		values.put("location", user.getLocation());
		values.put("website", user.getURLEntity().getDisplayURL());
		values.put("real_website", user.getURLEntity().getExpandedURL());
		values.put("tweet_count", user.getStatusesCount());
		values.put("following_count", user.getFriendsCount());
		values.put("follower_count", user.getFollowersCount());
		values.put("favorite_tweet_count", user.getFavouritesCount());
		values.put("image", user.getOriginalProfileImageURLHttps());
		values.put("is_verified", user.isVerified() ? 1 : 0);
		return values;
	}

	/**
	 * Same columns as mapUser but without _id, because an account row is keyed by its access
	 * token, so these values fit an update of an existing account row.
	 */
	public static ContentValues mapAccountUser(User user) {
		ContentValues values = new ContentValues();
		values.put("name", user.getName());
		values.put("screen_name", "@" + user.getScreenName());
		values.put("description", user.getDescription());
		values.put("location", user.getLocation());
		values.put("website", user.getURLEntity().getDisplayURL());
		values.put("real_website", user.getURLEntity().getExpandedURL());
		values.put("tweet_count", user.getStatusesCount());
		values.put("following_count", user.getFriendsCount());
		values.put("follower_count", user.getFollowersCount());
		values.put("favorite_tweet_count", user.getFavouritesCount());
		values.put("image", user.getOriginalProfileImageURLHttps());
		values.put("is_verified", user.isVerified() ? 1 : 0);
		return values;
	}

	/**
	 * user_cache and follower_cache generate their own _id, so the Twitter id goes into
	 * cache_user_id instead; checkFriendship then adds is_following and is_followby.
	 */
	public static ContentValues mapUserCache(User user,
			ResponseList<Friendship> friendships) {
		ContentValues values = new ContentValues();
		values.put("cache_user_id", user.getId());
		values.put("name", user.getName());
		values.put("screen_name", "@" + user.getScreenName());
		values.put("description", user.getDescription());
		values.put("location", user.getLocation());
		values.put("website", user.getURLEntity().getDisplayURL());
		values.put("real_website", user.getURLEntity().getExpandedURL());
		values.put("tweet_count", user.getStatusesCount());
		values.put("following_count", user.getFriendsCount());
		values.put("follower_count", user.getFollowersCount());
		values.put("favorite_tweet_count", user.getFavouritesCount());
		values.put("image", user.getOriginalProfileImageURLHttps());
		values.put("is_verified", user.isVerified() ? 1 : 0);
		return checkFriendship(friendships, user, values);
	}

	/**
	 * Unlike mapStatus, the retweet case is read from status.isRetweet(), the reply id comes from
	 * the status, and the original author's user columns are added as well. This matches
	 * tweet_cache and favorite_cache, which carry both column sets.
	 */
	public static ContentValues mapTweetCache(Status status, String retweeter) {
		ContentValues values = new ContentValues();
		User user;
        Status current;
        boolean isRetweet = status.isRetweet();
        if (isRetweet) {
            current = status.getRetweetedStatus();
            user = current.getUser();
            values.put("retweeter", status.getUser().getName() + retweeter);
        } else {
            user = status.getUser();
            current = status;
        }
        values.put("_id", status.getId());
        values.put("origin_text", "@" + user.getScreenName() + ": " + current.getText());
        values.put("created_at", status.getCreatedAt().getTime());
        values.put("retweet_id", status.getCurrentUserRetweetId());
        values.put("is_favorite", status.isFavorited() ? 1 : 0);
        values.put("is_retweet", isRetweet ? 1 : 0);
        values.put("is_retweeted_by_me", status.isRetweeted() ? 1 : 0);
        values.put("reply_to_status_id", status.getInReplyToStatusId());
        values.put("retweet_count", current.getRetweetCount());
        values.put("favorite_count", current.getFavoriteCount());
        values = saveUrls(current, values);

        values.put("user_id", user.getId());
        values.put("name", user.getName());
        values.put("screen_name", "@" + user.getScreenName());
        values.put("description", user.getDescription());
        values.put("location", user.getLocation());
        values.put("website", user.getURLEntity().getDisplayURL());
        values.put("real_website", user.getURLEntity().getExpandedURL());
        values.put("tweet_count", user.getStatusesCount());
        values.put("following_count", user.getFriendsCount());
        values.put("follower_count", user.getFollowersCount());
        values.put("favorite_tweet_count", user.getFavouritesCount());
        values.put("image", user.getOriginalProfileImageURLHttps());
        values.put("is_verified", user.isVerified() ? 1 : 0);
        return values;
    }

	/**
	 * For followed_tweet: the status is never unwrapped as a retweet, so is_retweet is always 0
	 * and retweeter is not set. g_id takes the group, last_check_time and has_new start at 0, and
	 * tag is "not_followed".
	 */
	public static ContentValues mapFollowed(Status status, long groupId) {
		ContentValues values = new ContentValues();
		User user = status.getUser();
		values.put("user_id", user.getId());
		values.put("_id", status.getId());
		values.put("origin_text", "@" + user.getScreenName() + ": " + status.getText());
		values.put("created_at", status.getCreatedAt().getTime());
		values.put("retweet_id", status.getCurrentUserRetweetId());
		values.put("is_favorite", status.isFavorited() ? 1 : 0);
		values.put("is_retweet", 0);
		values.put("is_retweeted_by_me", status.isRetweeted() ? 1 : 0);
		values.put("reply_to_status_id", status.getInReplyToStatusId());
		values.put("retweet_count", status.getRetweetCount());
		values.put("favorite_count", status.getFavoriteCount());
		values = saveUrls(status, values);
		
		values.put("g_id", groupId);
		values.put("last_check_time", 0);
		values.put("has_new", 0);
		values.put("tag", "not_followed");
		return values;
	}

	/**
	 * public is stored as 1 or 0, login_user is the list owner's display name, and list_order is
	 * the position the caller passes in.
	 */
	public static ContentValues mapList(UserList list, int order) {
		ContentValues values = new ContentValues();
		values.put("_id", list.getId());
		values.put("description", list.getDescription());
		values.put("member_count", list.getMemberCount());
		values.put("name", list.getName());
		values.put("subscriber_count", list.getSubscriberCount());
		if (list.isPublic()) {
			values.put("public", 1);
		} else {
			values.put("public", 0);
		}
		values.put("login_user", list.getUser().getName());
		values.put("list_order", order);
		return values;
	}

	/**
	 * When sendByMe is 1 the row shows the recipient's name, screen name and image; any other
	 * value shows the sender's. sender_photo is added afterwards from the message's media.
	 */
	public static ContentValues mapMessage(DirectMessage message, int sendByMe) {
		ContentValues values = new ContentValues();
		values.put("_id", message.getId());
		values.put("send_by_me", sendByMe);
		values.put("created_at", message.getCreatedAt().getTime());
		values.put("text", message.getText());
		User user;
		if (sendByMe == 1) {
			user = message.getRecipient();
			values.put("name", user.getName());
			values.put("screen_name", "@" + message.getRecipientScreenName());
			values.put("image", user.getBiggerProfileImageURLHttps());
		} else {
			user = message.getSender();
			values.put("name", user.getName());
			values.put("screen_name", "@" + message.getSenderScreenName());
			values.put("image", user.getBiggerProfileImageURLHttps());
		}
		values = getMessagePhoto(values, message.getMediaEntities());
		return values;
	}

	public static ContentValues mapSearch(String query, int isSaved, long savedId) {
		ContentValues values = new ContentValues();
		values.put("query", query);
		values.put("is_saved", isSaved);
		values.put("saved_id", savedId);
		return values;
	}

	public static ContentValues mapSearchCache(String icon, String title,
			String subtitle, long savedId, int isSaved) {
		ContentValues values = new ContentValues();
		values.put("icon", icon);
		values.put("title", title);
		values.put("subtitle", subtitle);
		values.put("saved_id", savedId);
		values.put("is_saved", isSaved);
		return values;
	}

	public static ContentValues mapTrend(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return values;
	}

	public static ContentValues mapAccount(AccessToken token) {
		ContentValues values = new ContentValues();
		values.put("_id", token.getToken());
		values.put("access_token_secret", token.getTokenSecret());
		return values;
	}

	/**
	 * _id is the location's WOEID, and the type column holds getPlaceName().
	 */
	public static ContentValues mapLocation(Location location) {
		ContentValues values = new ContentValues();
		values.put("_id", location.getWoeid());
		values.put("name", location.getName());
		values.put("country", location.getCountryName());
		values.put("type", location.getPlaceName());
		return values;
	}

	/**
	 * create_at, spelled as the activity table spells it, takes the current time from GizaHelper;
	 * every other column is copied straight from the arguments.
	 */
	public static ContentValues mapActivity(long userId, int type, String user,
			String text, String tag, String quote) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("type", type);
		values.put("tweet_user", user);
		values.put("tweet_text", text);
		values.put("tag", tag);
		values.put("create_at", GizaHelper.getTimeNow());
		values.put("quote_text", quote);
		return values;
	}

	/**
	 * Builds three columns from a status's entities, each URL list ending every entry with ";".
	 * photo_url is chosen by priority: photo media first, then the first Instagram link plus
	 * "media/?size=l", then the first GIF with video variants. For example, two photos give
	 * "p1.jpg;p2.jpg;".
	 */
	private static ContentValues saveUrls(Status status, ContentValues values) {
		String realUrl = "";
		String mediaRealUrl = "";
		String photoUrl = "";
		String gifUrl = "";
		URLEntity[] urlEntities = status.getURLEntities();
		String text = status.getText();
		MediaEntity[] mediaEntities = status.getMediaEntities();
		ExtendedMediaEntity[] extendedMediaEntities = status.getExtendedMediaEntities();

		// Each media short link in the text becomes its display URL. Expanded media URLs are held
		// in mediaRealUrl so they can be appended after the link URLs.
		for (MediaEntity mediaEntity : mediaEntities) {
			text = text.replace(mediaEntity.getURL(),
					mediaEntity.getDisplayURL());
			mediaRealUrl += mediaEntity.getExpandedURL() + ";";
			String type = mediaEntity.getType();
			if (PHOTO_MEDIA.equals(type)) {
				photoUrl += mediaEntity.getMediaURLHttps() + ";";
			}
		}
		// Extended entities may repeat photos already taken from mediaEntities, hence the contains
		// check. A GIF is only considered while no photo has been found, and break stops at the
		// first GIF that has variants, so later extended entities are skipped.
		for (ExtendedMediaEntity extendedMediaEntity : extendedMediaEntities) {
			String type = extendedMediaEntity.getType();
			if (PHOTO_MEDIA.equals(type)) {
				String mediaUrl = extendedMediaEntity.getMediaURLHttps();
				if (!photoUrl.contains(mediaUrl)) {
					photoUrl += mediaUrl + ";";
				}
			} else if ("".equals(photoUrl) && GIF_MEDIA.equals(type)) {
				ExtendedMediaEntity.Variant[] variants = extendedMediaEntity.getVideoVariants();
				if (variants.length > 0) {
					// gifUrl holds the first variant URL followed by the still image URL, e.g.
					// "v.mp4;g.jpg;"; variants[0] is taken without choosing by type or bitrate.
					gifUrl += variants[0].getUrl() + ";";
					gifUrl += extendedMediaEntity.getMediaURLHttps() + ";";
					break;
				}
			}
		}
		// Only the first Instagram link is used: once it is appended, photoUrl is no longer empty,
		// so later links are not checked.
		for (URLEntity urlEntity : urlEntities) {
			text = text.replace(urlEntity.getURL(), urlEntity.getDisplayURL());
			realUrl += urlEntity.getExpandedURL() + ";";
			if ("".equals(photoUrl)) {
				String expandedUrl = urlEntity.getExpandedURL();
				if (expandedUrl.contains(INSTAGRAM_MEDIA)) {
					photoUrl += expandedUrl + "media/?size=l" + ";";
				}
			}
		}
		// The media link comes last in the text, and real_url keeps the order of the text.
		realUrl += mediaRealUrl;
		// The GIF string reaches photo_url only when neither photos nor an Instagram link were
		// found, so an Instagram link wins over a GIF.
		if ("".equals(photoUrl) && !"".equals(gifUrl)) {
			photoUrl = gifUrl;
		}
		values.put("text", text);
		values.put("real_url", realUrl);
		values.put("photo_url", photoUrl);
		return values;
	}
	/**
	 * sender_photo lists the photo media URLs, each followed by ";", and is an empty string when
	 * the message has no photo.
	 */
	private static ContentValues getMessagePhoto(ContentValues values, MediaEntity[] mediaEntities) {
		String senderPhoto = "";
		for (MediaEntity entity : mediaEntities) {
			if (PHOTO_MEDIA.equals(entity.getType())) {
				senderPhoto += entity.getMediaURLHttps() + ";";
			}
		}
		values.put("sender_photo", senderPhoto);
		return values;
	}

	/**
	 * A null list gives is_following 1 and is_followby 0. Otherwise the first friendship whose id
	 * matches the user sets both flags, and no match leaves both at 0.
	 */
	private static ContentValues checkFriendship(ResponseList<Friendship> friendships, User user,
													ContentValues values) {
		int isFollowing = 0;
		int isFollowedBy = 0;
		if (friendships != null) {
			for (Friendship friendship : friendships) {
				if (friendship.getId() == user.getId()) {
					isFollowing = friendship.isFollowing() ? 1 : 0;
					isFollowedBy = friendship.isFollowedBy() ? 1 : 0;
					break;
				}
			}
		} else {
			isFollowing = 1;
		}
		values.put("is_following", isFollowing);
		values.put("is_followby", isFollowedBy);
		return values;
	}
}
