/*
 * Creates and upgrades one SQLite database per name, stored as name + ".db", holding the timeline,
 * cache, list, message, search, trend, location and activity tables that the TwitterDbHelper
 * mappers fill. Status tables share one column set, and cache tables add a user column set, so the
 * same ContentValues keys fit several tables. onUpgrade drops chosen tables according to the old
 * version and then calls onCreate, which rebuilds only the tables that are missing.
 */
package com.selsatia.giza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDbHelper extends SQLiteOpenHelper {
	public UserDbHelper(Context context, String name) {
		super(context, name + ".db", null, TwitterContract.DataBase.USER_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// _id here is the status id and the primary key, so one table holds each status at most
		// once.
		String statusColumns = "_id INTEGER PRIMARY KEY," +
				"user_id INTEGER,text TEXT,origin_text TEXT,created_at INTEGER," +
				"photo_url TEXT,real_url TEXT,retweet_id INTEGER," +
				"is_retweeted_by_me INTEGER,is_retweet INTEGER," +
				"retweet_count INTEGER,favorite_count INTEGER," +
				"is_favorite INTEGER,reply_to_status_id INTEGER,retweeter TEXT";
		// userColumns declares no key, so each table that uses it adds its own _id definition in
		// front.
		String userColumns = "name TEXT,screen_name TEXT," +
				"image TEXT,description TEXT,favorite_tweet_count INTEGER," +
				"follower_count INTEGER,following_count INTEGER," +
				"tweet_count INTEGER,location TEXT,website TEXT," +
				"real_website TEXT,is_verified INTEGER," +
				"is_following INTEGER,is_followby INTEGER,cache_user_id INTEGER";

		db.execSQL("CREATE TABLE IF NOT EXISTS home (" + statusColumns + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS quoted (" +
				statusColumns + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS mention (" +
				statusColumns + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS retweet_of_me (" +
				statusColumns + ");");

		// tweet_cache and favorite_cache carry both column sets, matching the keys that
		// mapTweetCache writes.
		db.execSQL("CREATE TABLE IF NOT EXISTS tweet_cache (" +
				statusColumns + "," +
				userColumns + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS favorite_cache (" +
				statusColumns + "," +
				userColumns + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS user (" +
				"_id INTEGER PRIMARY KEY," +
				userColumns + ");");

        // Here _id is generated, so the Twitter user id lives in cache_user_id, as mapUserCache
        // writes it.
        db.execSQL("CREATE TABLE IF NOT EXISTS user_cache (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                userColumns + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS follower_cache (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                userColumns + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS dm_user (" +
				"_id INTEGER PRIMARY KEY," +
				userColumns + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS list (_id INTEGER PRIMARY KEY," +
				"name TEXT,login_user TEXT," +
				"member_count INTEGER,subscriber_count INTEGER," +
				"public INTEGER,list_order INTEGER," +
				"description TEXT);");

		// list_status is keyed by list_id and _id together, so the same status can appear once
		// per list.
		db.execSQL("CREATE TABLE IF NOT EXISTS list_status (list_id INTEGER," +
				statusColumns.replace("_id INTEGER PRIMARY KEY", "_id INTEGER") +
				",PRIMARY KEY (list_id,_id));");
        db.execSQL("CREATE TABLE IF NOT EXISTS message (" +
				"_id INTEGER PRIMARY KEY,created_at INTEGER," +
				"send_by_me INTEGER,name TEXT,screen_name TEXT," +
				"image TEXT,sender_photo TEXT,text TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS search (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"is_saved INTEGER,saved_id INTEGER,query TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS search_cache (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"icon TEXT,title TEXT,subtitle TEXT," +
				"is_saved INTEGER,saved_id INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS trend (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT);");

		// Status columns plus the tag, has_new, last_check_time and g_id columns that mapFollowed
		// fills.
		db.execSQL("CREATE TABLE IF NOT EXISTS followed_tweet (" +
                statusColumns +
				",tag TEXT,has_new INTEGER,last_check_time INTEGER," +
				"g_id INTEGER);");

		db.execSQL("CREATE TABLE IF NOT EXISTS location (" +
				"_id INTEGER PRIMARY KEY,name TEXT," +
				"country TEXT,type TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS activity (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "user_id INTEGER,type INTEGER,tag TEXT," +
                "create_at INTEGER,quote_text TEXT," +
                "tweet_user TEXT,tweet_text TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate uses IF NOT EXISTS, so only dropped tables come back with the current schema;
		// the others keep their rows and columns. For example, version 11 drops favorite, activity
		// and list_status, while version 4 drops location, favorite, list and list_status.
		if (oldVersion < 3) {
			db.execSQL("DROP TABLE IF EXISTS message");
		} else if (oldVersion == 4) {
			db.execSQL("DROP TABLE IF EXISTS location");
		}
		// favorite is dropped on every upgrade, and onCreate does not create it again.
		db.execSQL("DROP TABLE IF EXISTS favorite");
		if (oldVersion < 10) {
			db.execSQL("DROP TABLE IF EXISTS list");
		}
		if (oldVersion == 10 || oldVersion == 11) {
			db.execSQL("DROP TABLE IF EXISTS activity");
		}
		if (oldVersion < 13) {
			db.execSQL("DROP TABLE IF EXISTS list_status");
		}
		onCreate(db);
	}
}
