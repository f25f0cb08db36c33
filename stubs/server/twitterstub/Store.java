// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.JSONArray;
import twitter4j.JSONObject;

/**
 * Everything the stand-in server remembers: users, tweets, follows, favourites, lists, direct
 * messages, tokens... Callers synchronise on the store; every answer is computed from this state.
 */
final class Store {
    static final Pattern MENTION = Pattern.compile("@(\\w+)");
    static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    static final Pattern URL = Pattern.compile("https?://\\S+");
    static final Pattern STATUS_LINK = Pattern.compile("https?://\\S*/(\\w+)/status(?:es)?/(\\d+)");
    /**
     * New ids come from per-kind counters that step by this amount from fixed starting values, not
     * from Twitter's time-based ids. Seeded ids can be any value the seed gives.
     */
    private static final long ID_STEP = 1000;

    static final class User {
        long id;
        String screenName;
        String name;
        String description = "";
        String location = "";
        String url = "";
        boolean verified;
        boolean isProtected;
        long createdAt;
        int color;
        int woeid = 1;
        String lang = "en";
    }

    static final class Tweet {
        long id;
        long userId;
        long createdAt;
        String text;
        long inReplyTo = -1;
        long inReplyToUser = -1;
        String inReplyToScreenName;
        long retweetOf = -1;
        long quoted = -1;
        final List<Long> media = new ArrayList<>();
        boolean deleted;
    }

    static final class Media {
        long id;
        long owner;
        byte[] bytes;
        String mime;
        int width;
        int height;
    }

    static final class Dm {
        long id;
        long from;
        long to;
        long createdAt;
        String text;
        final List<Long> media = new ArrayList<>();
        final Set<Long> hiddenFor = new HashSet<>();
    }

    static final class UList {
        long id;
        long owner;
        long createdAt;
        String name;
        String slug;
        String description = "";
        String mode = "public";
        final List<Long> members = new ArrayList<>();
    }

    static final class Saved {
        long id;
        long owner;
        long createdAt;
        String query;
    }

    static final class Category {
        String slug;
        String name;
        final List<Long> users = new ArrayList<>();
    }

    static final class Place {
        int woeid;
        JSONObject location;
        final List<String> trends = new ArrayList<>();
    }

    static final class RequestToken {
        String token;
        String secret;
        String callback;
        String verifier;
        long userId = -1;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final TreeMap<Long, Tweet> tweets = new TreeMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final TreeMap<Long, Dm> dms = new TreeMap<>();
    final TreeMap<Long, UList> lists = new TreeMap<>();
    final TreeMap<Long, Saved> savedSearches = new TreeMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<Integer, Place> places = new LinkedHashMap<>();
    /** {follower, followee} in the order the follows happened. */
    final List<long[]> follows = new ArrayList<>();
    /** {user, status} in the order the favourites happened. */
    final List<long[]> favorites = new ArrayList<>();
    final Set<String> blocks = new HashSet<>();
    final Set<String> mutes = new HashSet<>();
    final Set<String> spamReports = new HashSet<>();
    final Map<String, Long> accessTokens = new HashMap<>();
    final Map<String, String> tokenSecrets = new HashMap<>();
    final Map<Long, String> seededTokens = new HashMap<>();
    final Map<String, RequestToken> requestTokens = new HashMap<>();
    long nextStatusId = 7000000;
    long nextDmId = 9000000;
    long nextListId = 2000;
    long nextSavedId = 4000;
    long nextMediaId = 555000;

    final String base;
    final Render render;
    final UserStreams streams;

    Store(String base, UserStreams streams) {
        this.base = base;
        this.streams = streams;
        this.render = new Render(this);
    }

    // ------------------------------------------------------------------ seed

    void loadSeed(String resource) throws IOException {
        InputStream in = Store.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("missing classpath resource " + resource);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        JSONObject seed = Json.parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();

        JSONArray seedUsers = Json.arr(seed, "users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject j = Json.obj(seedUsers, i);
            User u = new User();
            u.id = Json.num(j, "id", 0);
            u.screenName = Json.str(j, "screen_name", "user" + u.id);
            u.name = Json.str(j, "name", u.screenName);
            u.description = Json.str(j, "description", "");
            u.location = Json.str(j, "location", "");
            u.url = Json.str(j, "url", "");
            u.verified = "true".equals(Json.str(j, "verified", "false"));
            u.color = Integer.parseInt(Json.str(j, "color", "#888888").substring(1), 16);
            u.woeid = (int) Json.num(j, "woeid", 1);
            u.createdAt = now - Json.num(j, "days_ago", 400) * 86400000L;
            users.put(u.id, u);
            String token = Json.str(j, "token", u.id + "-" + UUID.randomUUID().toString().replace("-", ""));
            accessTokens.put(token, u.id);
            tokenSecrets.put(token, Json.str(j, "secret", "secret" + u.id));
            seededTokens.put(u.id, token);
        }
        JSONArray seedFollows = Json.arr(seed, "follows");
        for (int i = 0; i < seedFollows.length(); i++) {
            JSONArray pair = (JSONArray) seedFollows.opt(i);
            follows.add(new long[] {seedUser(Json.str(pair, 0)).id, seedUser(Json.str(pair, 1)).id});
        }
        JSONArray seedTweets = Json.arr(seed, "tweets");
        for (int i = 0; i < seedTweets.length(); i++) {
            JSONObject j = Json.obj(seedTweets, i);
            Tweet t = new Tweet();
            t.id = Json.num(j, "id", nextStatusId);
            t.userId = seedUser(Json.str(j, "user", "")).id;
            t.createdAt = now - Json.num(j, "minutes_ago", 0) * 60000L;
            t.retweetOf = Json.num(j, "retweet_of", -1);
            if (t.retweetOf > 0) {
                t.text = retweetText(tweets.get(t.retweetOf));
            } else {
                t.text = Json.str(j, "text", "");
                Tweet parent = tweets.get(Json.num(j, "reply_to", -1));
                if (parent != null) {
                    setReply(t, parent);
                }
                if (j.has("photo")) {
                    Media m = new Media();
                    m.id = nextMediaId += ID_STEP;
                    m.owner = t.userId;
                    m.width = 600;
                    m.height = 400;
                    m.mime = "image/png";
                    m.bytes = Images.png(Integer.parseInt(Json.str(j, "photo", "#888888").substring(1), 16), 600, 400);
                    media.put(m.id, m);
                    attachMedia(t, Collections.singletonList(m.id));
                }
                setQuote(t);
            }
            tweets.put(t.id, t);
            nextStatusId = Math.max(nextStatusId, t.id);
        }
        JSONArray seedFavs = Json.arr(seed, "favorites");
        for (int i = 0; i < seedFavs.length(); i++) {
            JSONArray pair = (JSONArray) seedFavs.opt(i);
            favorites.add(new long[] {seedUser(Json.str(pair, 0)).id, Json.num(pair, 1)});
        }
        JSONArray seedLists = Json.arr(seed, "lists");
        for (int i = 0; i < seedLists.length(); i++) {
            JSONObject j = Json.obj(seedLists, i);
            UList l = newList(seedUser(Json.str(j, "owner", "")).id, Json.str(j, "name", "list"),
                    Json.str(j, "mode", "public"), Json.str(j, "description", ""));
            JSONArray members = Json.arr(j, "members");
            for (int k = 0; k < members.length(); k++) {
                l.members.add(seedUser(Json.str(members, k)).id);
            }
        }
        JSONArray seedDms = Json.arr(seed, "direct_messages");
        for (int i = 0; i < seedDms.length(); i++) {
            JSONObject j = Json.obj(seedDms, i);
            Dm d = new Dm();
            d.id = Json.num(j, "id", nextDmId + ID_STEP);
            d.from = seedUser(Json.str(j, "from", "")).id;
            d.to = seedUser(Json.str(j, "to", "")).id;
            d.text = Json.str(j, "text", "");
            d.createdAt = now - Json.num(j, "minutes_ago", 0) * 60000L;
            dms.put(d.id, d);
            nextDmId = Math.max(nextDmId, d.id);
        }
        JSONArray seedSaved = Json.arr(seed, "saved_searches");
        for (int i = 0; i < seedSaved.length(); i++) {
            JSONObject j = Json.obj(seedSaved, i);
            saveSearch(seedUser(Json.str(j, "owner", "")).id, Json.str(j, "query", ""));
        }
        JSONArray seedCategories = Json.arr(seed, "suggestion_categories");
        for (int i = 0; i < seedCategories.length(); i++) {
            JSONObject j = Json.obj(seedCategories, i);
            Category c = new Category();
            c.slug = Json.str(j, "slug", "");
            c.name = Json.str(j, "name", c.slug);
            JSONArray names = Json.arr(j, "users");
            for (int k = 0; k < names.length(); k++) {
                c.users.add(seedUser(Json.str(names, k)).id);
            }
            categories.add(c);
        }
        JSONArray seedPlaces = Json.arr(seed, "trend_places");
        for (int i = 0; i < seedPlaces.length(); i++) {
            JSONObject j = Json.obj(seedPlaces, i);
            Place p = new Place();
            p.woeid = (int) Json.num(j, "woeid", 1);
            JSONArray names = Json.arr(j, "trends");
            for (int k = 0; k < names.length(); k++) {
                p.trends.add(Json.str(names, k));
            }
            j.remove("trends");
            Json.put(j, "url", "http://where.yahooapis.com/v1/place/" + p.woeid);
            p.location = j;
            places.put(p.woeid, p);
        }
    }

    // ------------------------------------------------------------------ queries

    User byName(String screenName) {
        String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
        for (User u : users.values()) {
            if (u.screenName.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    private User seedUser(String screenName) {
        User u = byName(screenName);
        if (u == null) {
            throw new IllegalArgumentException("seed names unknown user " + screenName);
        }
        return u;
    }

    static String key(long a, long b) {
        return a + ">" + b;
    }

    boolean follows(long follower, long followee) {
        for (long[] f : follows) {
            if (f[0] == follower && f[1] == followee) {
                return true;
            }
        }
        return false;
    }

    /** Ids the user follows (friends: side 0) or ids following the user (side 1), newest follow first. */
    List<Long> relations(long userId, boolean followers) {
        List<Long> ids = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            long[] f = follows.get(i);
            if (f[followers ? 1 : 0] == userId) {
                ids.add(f[followers ? 0 : 1]);
            }
        }
        return ids;
    }

    boolean blockedEitherWay(long a, long b) {
        return blocks.contains(key(a, b)) || blocks.contains(key(b, a));
    }

    Tweet original(Tweet t) {
        return t.retweetOf > 0 ? tweets.get(t.retweetOf) : t;
    }

    /** A live status by id; a retweet wrapper is returned as itself. */
    Tweet live(long id) {
        Tweet t = tweets.get(id);
        return t == null || t.deleted ? null : t;
    }

    Tweet retweetBy(long userId, long originalId) {
        for (Tweet t : tweets.values()) {
            if (!t.deleted && t.userId == userId && t.retweetOf == originalId) {
                return t;
            }
        }
        return null;
    }

    List<Tweet> retweetsOf(long originalId) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet t : tweets.descendingMap().values()) {
            if (!t.deleted && t.retweetOf == originalId) {
                result.add(t);
            }
        }
        return result;
    }

    boolean favorited(long userId, long statusId) {
        for (long[] f : favorites) {
            if (f[0] == userId && f[1] == statusId) {
                return true;
            }
        }
        return false;
    }

    int favoriteCount(long statusId) {
        int n = 0;
        for (long[] f : favorites) {
            if (f[1] == statusId) {
                n++;
            }
        }
        return n;
    }

    /** Users named with @ in the text who exist, in order of appearance. */
    Set<Long> mentioned(String text) {
        Set<Long> ids = new LinkedHashSet<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            User u = byName(m.group(1));
            if (u != null) {
                ids.add(u.id);
            }
        }
        return ids;
    }

    /** Whether the viewer may see the status: not deleted, no block between viewer and its authors. */
    boolean visible(Tweet t, long viewer) {
        // Protection is not looked at here, so a protected account's statuses stay visible to
        // viewers who do not follow it. Twitter shows those statuses only to approved followers.
        if (t.deleted) {
            return false;
        }
        Tweet o = original(t);
        return o != null && !o.deleted && !blockedEitherWay(viewer, t.userId) && !blockedEitherWay(viewer, o.userId);
    }

    boolean inHome(Tweet t, long viewer) {
        return (t.userId == viewer || follows(viewer, t.userId)) && visible(t, viewer)
                && !mutes.contains(key(viewer, t.userId));
    }

    boolean mentions(Tweet t, long viewer) {
        return t.retweetOf < 0 && t.userId != viewer && visible(t, viewer) && mentioned(t.text).contains(viewer);
    }

    /** Every status, newest first. */
    Iterable<Tweet> newestFirst() {
        return tweets.descendingMap().values();
    }

    /** Text searched by search/tweets: the text, plus "@parent" for replies. */
    String searchable(Tweet t) {
        String text = t.text;
        if (t.inReplyToScreenName != null) {
            text += " @" + t.inReplyToScreenName;
        }
        return text.toLowerCase(Locale.ROOT);
    }

    /** Users whose streams must hear about the status: its author, followers, mentioned users, retweeted author. */
    Set<Long> audience(Tweet t) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(t.userId);
        ids.addAll(relations(t.userId, true));
        if (t.retweetOf > 0) {
            ids.add(original(t).userId);
        } else {
            ids.addAll(mentioned(t.text));
        }
        for (java.util.Iterator<Long> it = ids.iterator(); it.hasNext();) {
            long viewer = it.next();
            if (!visible(t, viewer) || mutes.contains(key(viewer, t.userId)) && viewer != original(t).userId) {
                it.remove();
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ changes

    private void setReply(Tweet t, Tweet parent) {
        Tweet p = original(parent);
        t.inReplyTo = p.id;
        t.inReplyToUser = p.userId;
        t.inReplyToScreenName = users.get(p.userId).screenName;
    }

    private void setQuote(Tweet t) {
        Matcher m = STATUS_LINK.matcher(t.text);
        while (m.find()) {
            Tweet q = live(Long.parseLong(m.group(2)));
            if (q != null) {
                t.quoted = original(q).id;
                return;
            }
        }
    }

    private void attachMedia(Tweet t, List<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }
        t.media.addAll(ids);
        t.text = (t.text + " " + Render.mediaShortUrl(ids.get(0))).trim();
    }

    private String retweetText(Tweet original) {
        return "RT @" + users.get(original.userId).screenName + ": " + original.text;
    }

    long newStatusId() {
        nextStatusId += ID_STEP;
        return nextStatusId;
    }

    /**
     * Any text is stored as given, with no length or duplicate check in this method. Twitter's API
     * refuses a status that repeats the user's previous one.
     */
    Tweet post(User me, String text, long inReplyTo, List<Long> mediaIds) {
        Tweet t = new Tweet();
        t.id = newStatusId();
        t.userId = me.id;
        t.createdAt = System.currentTimeMillis();
        t.text = text;
        Tweet parent = live(inReplyTo);
        if (parent != null) {
            setReply(t, parent);
        }
        attachMedia(t, mediaIds);
        setQuote(t);
        tweets.put(t.id, t);
        announce(t);
        if (t.quoted > 0) {
            Tweet q = tweets.get(t.quoted);
            if (q.userId != me.id && streams.has(q.userId)) {
                streams.push(q.userId, render.event("quoted_tweet", me, users.get(q.userId), t, q.userId));
            }
        }
        return t;
    }

    /**
     * There is no check here that the user has already retweeted this status. Twitter refuses a
     * second retweet of the same status by one user.
     */
    Tweet retweet(User me, Tweet original) {
        Tweet t = new Tweet();
        t.id = newStatusId();
        t.userId = me.id;
        t.createdAt = System.currentTimeMillis();
        t.retweetOf = original.id;
        t.text = retweetText(original);
        tweets.put(t.id, t);
        announce(t);
        return t;
    }

    private void announce(Tweet t) {
        for (long viewer : audience(t)) {
            if (streams.has(viewer)) {
                streams.push(viewer, render.status(t, users.get(viewer), true).toString());
            }
        }
    }

    /** Marks the status (and, for an original, its retweets) deleted, telling the streams that saw it. */
    void delete(Tweet t) {
        List<Tweet> gone = new ArrayList<>();
        gone.add(t);
        if (t.retweetOf < 0) {
            gone.addAll(retweetsOf(t.id));
        }
        for (Tweet g : gone) {
            Set<Long> audience = audience(g);
            g.deleted = true;
            for (long viewer : audience) {
                streams.push(viewer, Json.o("delete", Json.o("status", Json.o("id", g.id, "id_str", String.valueOf(g.id),
                        "user_id", g.userId, "user_id_str", String.valueOf(g.userId)))).toString());
            }
        }
    }

    /**
     * Creating appends a pair without looking for an existing one, so repeated calls count the
     * same favourite twice. Twitter refuses to favourite a status that is already favourited.
     */
    void favorite(User me, Tweet original, boolean create) {
        if (create) {
            favorites.add(new long[] {me.id, original.id});
        } else {
            for (int i = favorites.size() - 1; i >= 0; i--) {
                if (favorites.get(i)[0] == me.id && favorites.get(i)[1] == original.id) {
                    favorites.remove(i);
                }
            }
        }
        User author = users.get(original.userId);
        Set<Long> parties = new LinkedHashSet<>(java.util.Arrays.asList(me.id, author.id));
        for (long viewer : parties) {
            streams.push(viewer, render.event(create ? "favorite" : "unfavorite", me, author, original, viewer));
        }
    }

    /**
     * A protected target is followed at once, the same as any other, where Twitter leaves the
     * follow as a pending request until the target accepts it.
     */
    void follow(User me, User target, boolean create) {
        if (create) {
            if (!follows(me.id, target.id)) {
                follows.add(new long[] {me.id, target.id});
            }
        } else {
            for (int i = follows.size() - 1; i >= 0; i--) {
                if (follows.get(i)[0] == me.id && follows.get(i)[1] == target.id) {
                    follows.remove(i);
                }
            }
        }
        for (long viewer : new long[] {me.id, target.id}) {
            streams.push(viewer, render.event(create ? "follow" : "unfollow", me, target, null, viewer));
        }
    }

    void block(User me, User target) {
        blocks.add(key(me.id, target.id));
        for (int i = follows.size() - 1; i >= 0; i--) {
            long[] f = follows.get(i);
            if (f[0] == me.id && f[1] == target.id || f[0] == target.id && f[1] == me.id) {
                follows.remove(i);
            }
        }
    }

    Dm sendDm(User from, User to, String text) {
        Dm d = new Dm();
        d.id = nextDmId += ID_STEP;
        d.from = from.id;
        d.to = to.id;
        d.text = text;
        d.createdAt = System.currentTimeMillis();
        dms.put(d.id, d);
        String line = Json.o("direct_message", render.dm(d)).toString();
        streams.push(from.id, line);
        if (to.id != from.id) {
            streams.push(to.id, line);
        }
        return d;
    }

    UList newList(long owner, String name, String mode, String description) {
        UList l = new UList();
        l.id = nextListId += ID_STEP;
        l.owner = owner;
        l.createdAt = System.currentTimeMillis();
        l.description = description == null ? "" : description;
        l.mode = "private".equals(mode) ? "private" : "public";
        rename(l, name);
        lists.put(l.id, l);
        return l;
    }

    static void rename(UList l, String name) {
        l.name = name;
        l.slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-");
    }

    Saved saveSearch(long owner, String query) {
        for (Saved s : savedSearches.values()) {
            if (s.owner == owner && s.query.equals(query)) {
                return s;
            }
        }
        Saved s = new Saved();
        s.id = nextSavedId += ID_STEP;
        s.owner = owner;
        s.query = query;
        s.createdAt = System.currentTimeMillis();
        savedSearches.put(s.id, s);
        return s;
    }

    Media addMedia(long owner, byte[] bytes) {
        Media m = new Media();
        m.id = nextMediaId += ID_STEP;
        m.owner = owner;
        m.bytes = bytes;
        // Only the first two bytes are checked. Anything that looks like neither PNG nor GIF is
        // labelled image/jpeg and kept, even bytes that do not decode, which get a 0x0 size.
        // Twitter's upload refuses files it cannot read as images.
        boolean png = bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P';
        boolean gif = bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I';
        m.mime = png ? "image/png" : gif ? "image/gif" : "image/jpeg";
        int[] size = Images.size(bytes);
        m.width = size[0];
        m.height = size[1];
        media.put(m.id, m);
        return m;
    }

    String newAccessToken(long userId) {
        String token = userId + "-" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, userId);
        tokenSecrets.put(token, UUID.randomUUID().toString().replace("-", ""));
        return token;
    }

    /** Hashtags counted over live statuses, plus the names seeded for the place, most used first. */
    List<Object[]> trends(Place place) {
        Map<String, String> names = new LinkedHashMap<>();
        for (Tweet t : tweets.values()) {
            if (!t.deleted) {
                Matcher m = HASHTAG.matcher(t.text);
                while (m.find()) {
                    String tag = "#" + m.group(1);
                    if (!names.containsKey(tag.toLowerCase(Locale.ROOT))) {
                        names.put(tag.toLowerCase(Locale.ROOT), tag);
                    }
                }
            }
        }
        for (String seeded : place.trends) {
            names.put(seeded.toLowerCase(Locale.ROOT), seeded);
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<String, String> e : names.entrySet()) {
            int count = 0;
            for (Tweet t : tweets.values()) {
                if (!t.deleted && t.text.toLowerCase(Locale.ROOT).contains(e.getKey())) {
                    count++;
                }
            }
            result.add(new Object[] {e.getValue(), count});
        }
        Collections.sort(result, (a, b) -> (Integer) b[1] - (Integer) a[1]);
        // At most 10 trends are returned here, where Twitter's trends for a place can list up to
        // 50.
        return result.size() > 10 ? result.subList(0, 10) : result;
    }
}
