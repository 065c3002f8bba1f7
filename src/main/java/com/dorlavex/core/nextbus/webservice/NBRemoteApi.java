/*
 * Wraps a remote XML transit feed. Each public method builds a GET URL from a command name and
 * tags, runs it synchronously on one shared OkHttpClient, turns any non-2xx response into a plain
 * Exception, and parses the body with a Simple XML Persister. The constructor gives the client a
 * disk cache and interceptors. The network interceptor overrides the server's caching headers, so
 * prediction and vehicle-location answers expire after 10 seconds and every other command stays
 * fresh for 7 days. Two list methods can be told to answer only from that cache.
 */
package com.dorlavex.core.nextbus.webservice;

import android.content.Context;

import com.dorlavex.core.nextbus.data.AgencyListResponse;
import com.dorlavex.core.nextbus.data.MessagesResponse;
import com.dorlavex.core.nextbus.data.PredictionResponse;
import com.dorlavex.core.nextbus.data.RouteConfigResponse;
import com.dorlavex.core.nextbus.data.RouteListResponse;
import com.dorlavex.core.nextbus.data.ScheduleResponse;
import com.dorlavex.core.nextbus.data.VehicleLocationsResponse;
import com.dorlavex.core.utils.L;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class NBRemoteApi {

    private static final String BASEURL = "http://webservices.nextbus.com/service/publicXMLFeed";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes caps the whole on-disk HTTP cache, and OkHttp evicts older
     * entries beyond it.
     */
    private static final long CACHE_FILE_SIZE_IN_BYTES = 3 * 1024 * 1024;

    public static final int CONNECTION_TIMEOUT_MILLISECONDS = 10000;
    /**
     * One Persister is shared by every call; passing false to read() parses non-strictly, so XML
     * elements or attributes that the response classes do not map are skipped instead of failing
     * the parse.
     */
    private final Serializer serializer = new Persister();

    /**
     * Built once in the constructor and reused by every request, so all calls share its cache and
     * interceptors.
     */
    private OkHttpClient okHttpClient;

    public NBRemoteApi(File cacheDir) {
        // Creates the cache directory and any missing parents before OkHttp's Cache is pointed at
        // it.
        cacheDir.mkdirs();
        Cache cache = new Cache(cacheDir, CACHE_FILE_SIZE_IN_BYTES);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Hands each formatted log line to L::log; BODY level includes request and response
        // headers and full bodies.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(L::log);
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Application interceptors run in the order added, so the cache-or-network reporter wraps
        // the logging interceptor. The network interceptor runs only when OkHttp actually goes to
        // the server, never on a pure cache hit.
        builder
                .addInterceptor(chain -> {
                    Response originResponse = chain.proceed(chain.request());
                    // cacheResponse() is non-null when the answer came from, or was revalidated
                    // against, the disk cache.
                    L.log(originResponse.cacheResponse() != null? "response type cacheResponse": "response type networkResponse");
                    return originResponse;
                })
                .addNetworkInterceptor(chain -> {
                    Response originResponse = chain.proceed(chain.request());
                    // Matching is a lowercase substring test on the full URL, so both
                    // command=predictions and command=predictionsForMultiStops count. A
                    // routeConfig URL matches neither test and falls to the 7-day branch.
                    boolean isPredictionsCall = chain.request().url().toString().toLowerCase().contains("prediction".toLowerCase());
                    // The literal is lowercased too, so it is compared as vehiclelocations against
                    // the lowercased URL.
                    boolean isVehicleLocationsCall = chain.request().url().toString().toLowerCase().contains("vehicleLocations".toLowerCase());
                    // Real-time data is cached briefly, everything else for a week
                    CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                    if (isPredictionsCall || isVehicleLocationsCall){
                        cacheBuilder.maxAge(10, TimeUnit.SECONDS);
                    } else {
                        cacheBuilder.maxAge(7, TimeUnit.DAYS);
                    }
                    CacheControl cacheControl = cacheBuilder.build();
                    return originResponse.newBuilder()
                            .removeHeader("Pragma")
                            .removeHeader("Cache-Control")
                            .header("Cache-Control", cacheControl.toString())
                            .build();
                })
                .addInterceptor(loggingInterceptor);

        // The cache sits below the application interceptors, so responses rewritten by the network
        // interceptor are stored here and later served without a network round trip.
        builder.cache(cache);

        okHttpClient = builder.build();
    }

    public NBRemoteApi(Context context) {
        // Places the cache in an nbRemoteApiCache folder under the app's cache directory, which
        // Android may clear when storage runs low.
        this(new File(context.getCacheDir().getAbsolutePath() + File.separator + "nbRemoteApiCache"));
    }

    public AgencyListResponse getAgencyList(boolean forceCache) throws Exception {
        Request.Builder requestBuilder = new Request.Builder()
                .url(BASEURL + "?command=agencyList");
        // onlyIfCached forbids network use. If there is no cached copy still within its max-age,
        // OkHttp answers with a 504, which fails isSuccessful and surfaces as the exception below.
        if (forceCache){
            requestBuilder.cacheControl(new CacheControl.Builder()
            .onlyIfCached()
            .build());
        }
        Request request = requestBuilder.build();
        // execute() blocks the calling thread. try-with-resources closes the response, so the body
        // must be fully parsed inside the block before the method returns.
        try (Response response = okHttpClient.newCall(request).execute()) {
            // Any non-2xx status, including a cache miss under forceCache, becomes this same
            // generic Exception; I/O errors propagate from execute() directly.
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            L.log("cacheResponse = " + response.cacheResponse() + ", networkResponse=" + response.networkResponse());
            return serializer.read(AgencyListResponse.class, response.body().charStream(), false);
        }
    }

    public RouteListResponse getRouteList(String agencyTag, boolean forceCache) throws Exception {
        String url = BASEURL + "?command=routeList&a=" + agencyTag;
        Request.Builder requestBuilder = new Request.Builder()
                .url(url);
        if (forceCache){
            requestBuilder.cacheControl(new CacheControl.Builder()
            .onlyIfCached()
            .build());
        }
        Request request = requestBuilder.build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            L.log("cacheResponse = " + response.cacheResponse() + ", networkResponse=" + response.networkResponse());
            return serializer.read(RouteListResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * With no request CacheControl, OkHttp serves a cached copy that is still within its 7-day
     * max-age, or else goes to the network.
     */
    public RouteConfigResponse getRouteConfig(String agencyTag, String routeTag) throws Exception {
        String url = BASEURL + "?command=routeConfig&a=" + agencyTag + "&r=" + routeTag;

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(RouteConfigResponse.class, response.body().charStream(), false);
        }
    }

    public PredictionResponse getCommandPredictionForRouteAtStop(String agencyTag, boolean getShortTitles, String routeTag, String stopTag) throws Exception {
        String url = BASEURL + "?command=predictions&a="
                + agencyTag
                + "&r=" + routeTag
                + "&s=" + stopTag;
        // useShortTitles is appended only when true; false sends no parameter at all.
        if (getShortTitles){
            url += "&useShortTitles=true";
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(PredictionResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * Selects the stop with stopId rather than s and takes the flag last. Java tells this overload
     * apart from the stop-tag version by parameter order: (String, String, String, boolean) versus
     * (String, boolean, String, String).
     */
    @Deprecated
    public PredictionResponse getCommandPredictionForRouteAtStop(String agencyTag, String routeTag, String stopId, boolean getShortTitles) throws Exception {
        String url = BASEURL + "?command=predictions&a="
                + agencyTag
                + "&r=" + routeTag
                + "&stopId=" + stopId;
        if (getShortTitles){
            url += "&useShortTitles=true";
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(PredictionResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * Sends only agency and stopId with no route parameter, unlike the two overloads above.
     */
    public PredictionResponse getCommandPredictionAtStopId(String agencyTag, String stopId, boolean getShortTitles) throws Exception {
        String url = BASEURL + "?command=predictions&a="
                + agencyTag
                + "&stopId=" + stopId;
        if (getShortTitles){
            url += "&useShortTitles=true";
        }

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(PredictionResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * Each PipedRouteStopTag adds one repeated stops parameter, e.g. tags (N, 5205) and (J, 1234)
     * give &stops=N|5205&stops=J|1234. An empty list yields a URL carrying only the agency, and
     * the prediction substring in the command gives these answers the 10-second cache lifetime.
     */
    protected PredictionResponse getCommandPredictionsForMultiStops(String agencyTag, List<PipedRouteStopTag> pipedRouteStopTags) throws Exception {
        StringBuilder strBld = new StringBuilder();
        for (PipedRouteStopTag pipedRouteStopTag : pipedRouteStopTags) {
            strBld.append("&stops=");
            strBld.append(pipedRouteStopTag.toString());
        }
        String url = BASEURL + "?command=predictionsForMultiStops&a="
                + agencyTag
                + strBld.toString();

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(PredictionResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * The URL contains neither matched substring, so schedules are cached for 7 days.
     */
    public ScheduleResponse getCommandSchedule(String agencyTag, String routeTag) throws Exception {
        String url = BASEURL + "?command=schedule&a=" + agencyTag + "&r=" + routeTag;

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(ScheduleResponse.class, response.body().charStream(), false);
        }
    }

    /**
     * Each route tag adds a repeated r parameter, e.g. [a, b] gives &r=a&r=b. An empty list sends
     * only the agency, and messages fall under the 7-day cache lifetime.
     */
    public MessagesResponse getCommandMessages(String agencyTag, List<String> routeTags) throws Exception {
        StringBuilder strBld = new StringBuilder();
        for (String routeTag : routeTags) {
            strBld.append("&r=");
            strBld.append(routeTag);
        }
        String url = BASEURL + "?command=messages&a=" + agencyTag + strBld.toString();

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(MessagesResponse.class, response.body().charStream(), false);
        }
    }

    public VehicleLocationsResponse getCommandVehicleLocations(String agencyTag, String routeTag, String time) throws Exception {
        // Fall back to a default time when the given one is not a number
        try {
            // The string is parsed only to check it; the parsed value is discarded and the
            // original string goes into the URL. Null, non-digits such as "abc", or digits beyond
            // long range all throw NumberFormatException and are replaced with "10000", while
            // "123456" passes through unchanged.
            Long.parseLong(time);
        } catch (NumberFormatException e){
            L.printStackTrace(e);
            time = "10000";
        }
        // The URL contains vehicleLocations, so the network interceptor caches this answer for
        // only 10 seconds.
        String url = BASEURL + "?command=vehicleLocations&a="
                + agencyTag
                + "&r=" + routeTag
                + "&t=" + time;


        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("failed to connect to server");
            }
            return serializer.read(VehicleLocationsResponse.class, response.body().charStream(), false);
        }
    }


    /**
     * Pairs a route tag with a stop tag, and toString joins them with a pipe, e.g. ("N", "5205")
     * gives N|5205. That string is the value of each stops parameter in the multi-stop query.
     */
    public static class PipedRouteStopTag {
        private final String routeTag;
        private final String stopTag;

        public PipedRouteStopTag(String routeTag, String stopTag) {
            this.routeTag = routeTag;
            this.stopTag = stopTag;
        }

        @Override
        public String toString() {
            return routeTag + "|" + stopTag;
        }
    }

}
