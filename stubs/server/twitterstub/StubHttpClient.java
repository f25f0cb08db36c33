// Part of the local stand-in for Twitter's API, used for running and testing the app without Twitter.
package twitterstub;

import java.lang.reflect.Constructor;
import java.util.Map;

import twitter4j.HttpClient;
import twitter4j.HttpClientConfiguration;
import twitter4j.HttpParameter;
import twitter4j.HttpRequest;
import twitter4j.HttpResponse;
import twitter4j.HttpResponseListener;
import twitter4j.TwitterException;
import twitter4j.auth.Authorization;

/**
 * twitter4j's default HTTP client, except that any URL on a twitter.com host is sent to the stand-in
 * server. twitter4j 4.0.4 has no setting for the upload URL (https://upload.twitter.com/1.1/), so this is
 * how uploadMedia reaches the server. twitter4j loads it through the system property
 * {@code twitter4j.http.httpClient}, calling the constructor that takes an HttpClientConfiguration.
 * The server address comes from the system property {@value #BASE_PROPERTY}.
 */
public final class StubHttpClient implements HttpClient {
    public static final String BASE_PROPERTY = "twitterstub.baseURL";

    private final HttpClient delegate;

    public StubHttpClient(HttpClientConfiguration conf) {
        try {
            // twitter4j.HttpClientImpl is package-private, so it is reached by reflection.
            Constructor<?> constructor = Class.forName("twitter4j.HttpClientImpl")
                    .getConstructor(HttpClientConfiguration.class);
            constructor.setAccessible(true);
            delegate = (HttpClient) constructor.newInstance(conf);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create twitter4j.HttpClientImpl", e);
        }
    }

    /** Moves a URL on twitter.com or one of its sub-domains to the stand-in server, keeping the path. */
    static String rewrite(String url) {
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || url == null) {
            return url;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^https?://(?:[A-Za-z0-9-]+\\.)*twitter\\.com(?::\\d+)?/(.*)$").matcher(url);
        return m.matches() ? base + m.group(1) : url;
    }

    private static HttpRequest rewrite(HttpRequest req) {
        String url = rewrite(req.getURL());
        return url.equals(req.getURL()) ? req
                : new HttpRequest(req.getMethod(), url, req.getParameters(), req.getAuthorization(), req.getRequestHeaders());
    }

    @Override
    public void addDefaultRequestHeader(String name, String value) {
        delegate.addDefaultRequestHeader(name, value);
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return delegate.getRequestHeaders();
    }

    @Override
    public HttpResponse request(HttpRequest req) throws TwitterException {
        return delegate.request(rewrite(req));
    }

    @Override
    public HttpResponse request(HttpRequest req, HttpResponseListener listener) throws TwitterException {
        return delegate.request(rewrite(req), listener);
    }

    @Override
    public HttpResponse get(String url, HttpParameter[] params, Authorization auth, HttpResponseListener listener)
            throws TwitterException {
        return delegate.get(rewrite(url), params, auth, listener);
    }

    @Override
    public HttpResponse get(String url) throws TwitterException {
        return delegate.get(rewrite(url));
    }

    @Override
    public HttpResponse post(String url, HttpParameter[] params, Authorization auth, HttpResponseListener listener)
            throws TwitterException {
        return delegate.post(rewrite(url), params, auth, listener);
    }

    @Override
    public HttpResponse post(String url) throws TwitterException {
        return delegate.post(rewrite(url));
    }

    @Override
    public HttpResponse delete(String url, HttpParameter[] params, Authorization auth, HttpResponseListener listener)
            throws TwitterException {
        return delegate.delete(rewrite(url), params, auth, listener);
    }

    @Override
    public HttpResponse delete(String url) throws TwitterException {
        return delegate.delete(rewrite(url));
    }

    @Override
    public HttpResponse head(String url) throws TwitterException {
        return delegate.head(rewrite(url));
    }

    @Override
    public HttpResponse put(String url, HttpParameter[] params, Authorization auth, HttpResponseListener listener)
            throws TwitterException {
        return delegate.put(rewrite(url), params, auth, listener);
    }

    @Override
    public HttpResponse put(String url) throws TwitterException {
        return delegate.put(rewrite(url));
    }
}
