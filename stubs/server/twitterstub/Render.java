// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

import twitterstub.Store.Dm;
import twitterstub.Store.Media;
import twitterstub.Store.Tweet;
import twitterstub.Store.UList;
import twitterstub.Store.User;

/** Turns stored state into Twitter's JSON shapes, as seen by one viewer (favorited, retweeted, following...). */
final class Render {
    private final Store store;

    Render(Store store) {
        this.store = store;
    }

    static String mediaShortUrl(long mediaId) {
        return "https://t.co/m" + mediaId;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String avatar(User u) {
        return store.base + "profile_images/" + u.id + "/avatar_normal.png";
    }

    String mediaUrl(Media m) {
        return store.base + "media/" + m.id + ("image/png".equals(m.mime) ? ".png" : ".jpg");
    }

    JSONObject user(User u, User viewer) {
        int statuses = 0;
        for (Tweet t : store.tweets.values()) {
            if (!t.deleted && t.userId == u.id) {
                statuses++;
            }
        }
        int favourites = 0;
        for (long[] f : store.favorites) {
            if (f[0] == u.id && store.live(f[1]) != null) {
                favourites++;
            }
        }
        int listed = 0;
        for (UList l : store.lists.values()) {
            if (l.members.contains(u.id)) {
                listed++;
            }
        }
        // The description entities always carry an empty urls array, even when the description
        // holds a link, where Twitter lists the links it finds there.
        JSONObject entities = Json.o("description", Json.o("urls", new JSONArray()));
        if (!u.url.isEmpty()) {
            Json.put(entities, "url", Json.o("urls", Json.a(Collections.singletonList(Json.o("url", u.url,
                    "expanded_url", u.url, "display_url", u.url.replaceFirst("^https?://", ""),
                    "indices", Json.a(java.util.Arrays.asList(0, u.url.length())))))));
        }
        String avatar = avatar(u);
        // follow_request_sent and notifications are always false, and time_zone and utc_offset are
        // always null, here. Twitter reports these per account, and for a protected account it can
        // show a pending follow request.
        return Json.o("id", u.id, "id_str", String.valueOf(u.id), "name", u.name, "screen_name", u.screenName,
                "location", u.location, "description", u.description, "url", u.url.isEmpty() ? null : u.url,
                "entities", entities, "protected", u.isProtected, "verified", u.verified,
                "followers_count", store.relations(u.id, true).size(),
                "friends_count", store.relations(u.id, false).size(), "listed_count", listed,
                "favourites_count", favourites, "statuses_count", statuses, "created_at", Json.date(u.createdAt),
                "profile_image_url", avatar, "profile_image_url_https", avatar, "default_profile_image", false,
                "profile_background_color", String.format("%06X", u.color), "lang", u.lang,
                "following", viewer != null && store.follows(viewer.id, u.id), "follow_request_sent", false,
                "notifications", false, "time_zone", null, "utc_offset", null);
    }

    JSONObject status(Tweet t, User viewer, boolean withQuote) {
        Tweet original = store.original(t);
        User author = store.users.get(t.userId);
        Tweet mine = viewer == null ? null : store.retweetBy(viewer.id, original.id);
        List<Long> mediaIds = original.media;
        // The source is always the same link, lang is always "en", and possibly_sensitive and
        // truncated are always false, whatever the text. Twitter sets these per status and can cut
        // long retweet text and mark it truncated.
        JSONObject json = Json.o("id", t.id, "id_str", String.valueOf(t.id), "created_at", Json.date(t.createdAt),
                "text", escape(t.text), "source", "<a href=\"" + store.base + "\" rel=\"nofollow\">stand-in</a>",
                "truncated", false, "user", user(author, viewer),
                "in_reply_to_status_id", t.inReplyTo > 0 ? t.inReplyTo : null,
                "in_reply_to_status_id_str", t.inReplyTo > 0 ? String.valueOf(t.inReplyTo) : null,
                "in_reply_to_user_id", t.inReplyToUser > 0 ? t.inReplyToUser : null,
                "in_reply_to_user_id_str", t.inReplyToUser > 0 ? String.valueOf(t.inReplyToUser) : null,
                "in_reply_to_screen_name", t.inReplyToScreenName,
                "retweet_count", store.retweetsOf(original.id).size(), "favorite_count", store.favoriteCount(original.id),
                "favorited", viewer != null && store.favorited(viewer.id, original.id), "retweeted", mine != null,
                "possibly_sensitive", false, "lang", "en", "geo", null, "coordinates", null, "place", null,
                "entities", entities(escape(t.text), mediaIds, author, original.id),
                "is_quote_status", original.quoted > 0);
        if (!mediaIds.isEmpty()) {
            Json.put(json, "extended_entities", Json.o("media", mediaEntities(escape(t.text), mediaIds, author, original.id)));
        }
        if (mine != null) {
            Json.put(json, "current_user_retweet", Json.o("id", mine.id, "id_str", String.valueOf(mine.id)));
        }
        if (t.retweetOf > 0) {
            Json.put(json, "retweeted_status", status(original, viewer, true));
        }
        Tweet quoted = t.quoted > 0 ? store.live(t.quoted) : null;
        if (withQuote && quoted != null) {
            Json.put(json, "quoted_status_id", quoted.id);
            Json.put(json, "quoted_status_id_str", String.valueOf(quoted.id));
            Json.put(json, "quoted_status", status(quoted, viewer, false));
        }
        return json;
    }

    /** Mentions, hashtags, links and photos found in the (already escaped) text. */
    JSONObject entities(String text, List<Long> mediaIds, User author, long statusId) {
        List<JSONObject> mentions = new ArrayList<>();
        Matcher m = Store.MENTION.matcher(text);
        while (m.find()) {
            User u = store.byName(m.group(1));
            if (u != null) {
                mentions.add(Json.o("id", u.id, "id_str", String.valueOf(u.id), "screen_name", u.screenName,
                        "name", u.name, "indices", indices(m.start(), m.end())));
            }
        }
        List<JSONObject> hashtags = new ArrayList<>();
        m = Store.HASHTAG.matcher(text);
        while (m.find()) {
            hashtags.add(Json.o("text", m.group(1), "indices", indices(m.start(), m.end())));
        }
        List<JSONObject> urls = new ArrayList<>();
        m = Store.URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            if (!url.startsWith("https://t.co/m")) {
                // A link keeps its own address as both url and expanded_url. Twitter wraps links
                // in t.co short links, so its url differs from expanded_url.
                urls.add(Json.o("url", url, "expanded_url", url, "display_url", url.replaceFirst("^https?://", ""),
                        "indices", indices(m.start(), m.end())));
            }
        }
        JSONArray media = mediaEntities(text, mediaIds.isEmpty() ? mediaIds : mediaIds.subList(0, 1), author, statusId);
        // symbols is always an empty array here, even when the text holds cashtags, which Twitter
        // lists as symbols.
        return Json.o("hashtags", Json.a(hashtags), "symbols", new JSONArray(), "user_mentions", Json.a(mentions),
                "urls", Json.a(urls), "media", media);
    }

    private JSONArray mediaEntities(String text, List<Long> mediaIds, User author, long statusId) {
        List<JSONObject> result = new ArrayList<>();
        if (mediaIds.isEmpty()) {
            return new JSONArray();
        }
        String shortUrl = mediaShortUrl(mediaIds.get(0));
        int at = Math.max(0, text.indexOf(shortUrl));
        for (long id : mediaIds) {
            Media media = store.media.get(id);
            int w = Math.max(media.width, 1);
            int h = Math.max(media.height, 1);
            JSONObject sizes = Json.o("large", size(w, h, 1024, "fit"), "medium", size(w, h, 600, "fit"),
                    "small", size(w, h, 340, "fit"), "thumb", Json.o("w", 150, "h", 150, "resize", "crop"));
            String url = mediaUrl(media);
            result.add(Json.o("id", id, "id_str", String.valueOf(id), "indices", indices(at, at + shortUrl.length()),
                    "type", "image/gif".equals(media.mime) ? "animated_gif" : "photo", "url", shortUrl,
                    "display_url", "pic.twitter.com/m" + mediaIds.get(0),
                    "expanded_url", "https://twitter.com/" + author.screenName + "/status/" + statusId + "/photo/1",
                    "media_url", url, "media_url_https", url, "sizes", sizes));
            if ("image/gif".equals(media.mime)) {
                // As on Twitter, a GIF plays from an .mp4 variant; the server answers it with the GIF.
                Json.put(result.get(result.size() - 1), "video_info", Json.o("aspect_ratio",
                        Json.a(java.util.Arrays.asList(w, h)), "variants", Json.a(Collections.singletonList(
                                Json.o("content_type", "video/mp4", "url", url.replaceFirst("\\.\\w+$", ".mp4"), "bitrate", 0)))));
            }
        }
        return Json.a(result);
    }

    private static JSONObject size(int w, int h, int max, String resize) {
        double scale = Math.min(1.0, (double) max / Math.max(w, h));
        return Json.o("w", (int) Math.round(w * scale), "h", (int) Math.round(h * scale), "resize", resize);
    }

    private static JSONArray indices(int start, int end) {
        return Json.a(java.util.Arrays.asList(start, end));
    }

    JSONObject dm(Dm d) {
        User from = store.users.get(d.from);
        User to = store.users.get(d.to);
        String text = escape(d.text);
        return Json.o("id", d.id, "id_str", String.valueOf(d.id), "text", text, "created_at", Json.date(d.createdAt),
                "sender_id", from.id, "sender_id_str", String.valueOf(from.id), "sender_screen_name", from.screenName,
                "sender", user(from, null), "recipient_id", to.id, "recipient_id_str", String.valueOf(to.id),
                "recipient_screen_name", to.screenName, "recipient", user(to, null),
                "entities", entities(text, d.media, from, d.id));
    }

    JSONObject list(UList l, User viewer) {
        User owner = store.users.get(l.owner);
        // subscriber_count is always 0 and following is always false here, where Twitter counts a
        // list's subscribers and reports whether the viewer subscribes.
        return Json.o("id", l.id, "id_str", String.valueOf(l.id), "name", l.name,
                "full_name", "@" + owner.screenName + "/" + l.slug, "slug", l.slug, "description", l.description,
                "mode", l.mode, "member_count", l.members.size(), "subscriber_count", 0,
                "uri", "/" + owner.screenName + "/lists/" + l.slug, "following", false,
                "created_at", Json.date(l.createdAt), "user", user(owner, viewer));
    }

    JSONObject saved(Store.Saved s) {
        return Json.o("id", s.id, "id_str", String.valueOf(s.id), "query", s.query, "name", s.query,
                "position", null, "created_at", Json.date(s.createdAt));
    }

    /** A user-stream event line, rendered for the stream owner. */
    String event(String type, User source, User target, Tweet targetObject, long viewerId) {
        User viewer = store.users.get(viewerId);
        JSONObject json = Json.o("event", type, "created_at", Json.date(System.currentTimeMillis()),
                "source", user(source, viewer), "target", user(target, viewer));
        if (targetObject != null) {
            Json.put(json, "target_object", status(targetObject, viewer, true));
        }
        return json.toString();
    }
}
