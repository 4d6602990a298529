/*
 * Provides one shared Retrofit setup for the app's HTTP services, built on an OkHttpClient with a
 * header interceptor and a logging network interceptor, Gson conversion, and RxJava2 calls that
 * subscribe on the io scheduler. Service proxies come from a per-interface cache. Headers live in
 * a mutable map the interceptor reads on every request, so changes apply to the next call without
 * a rebuild. setClient and setBaseUrl replace the Retrofit instance and empty the cache, so
 * services must be fetched again after either.
 */
package com.veltadex.juvenile.network;

import android.util.Log;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Retrofit;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ApiClient {
    /**
     * Read on each request by LoggingInterceptor, so switching it takes effect for the next call.
     */
    public static boolean loggingEnabled;
    public static boolean verboseFlag;
    public static final String[] emptyStrings = new String[]{""};
    private Retrofit retrofit;
    private OkHttpClient okHttpClient;
    private Map<Class<?>, Object> serviceCache;
    private Map<String, String> headers;

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class SingletonHolder {
        public static ApiClient INSTANCE = new ApiClient();
    }

    private ApiClient() {
        // okHttpClient must be built before initRetrofit runs, because initRetrofit passes that
        // field to Retrofit.
        this.okHttpClient = (new OkHttpClient.Builder()).hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }).addInterceptor(new ApiClient.HeaderInterceptor()).addNetworkInterceptor(new ApiClient.LoggingInterceptor()).build();
        this.initRetrofit(defaultBaseUrl());
        this.serviceCache = new HashMap<>();
        this.headers = new HashMap<>();
    }

    public static ApiClient getInstance() {
        return ApiClient.SingletonHolder.INSTANCE;
    }

    public void addHeaders(Map<String, String> headers) {
        // A key already present has its value replaced.
        this.headers.putAll(headers);
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void removeHeader(String key) {
        this.headers.remove(key);
    }

    // Services are created once and cached per interface.
    public <T> T getService(Class<T> serviceClass) {
        if (this.serviceCache.containsKey(serviceClass)) {
            // A service handed out earlier stays bound to its Retrofit until setClient or
            // setBaseUrl clears the cache; callers that kept the old reference keep using the old
            // setup.
            return serviceClass.cast(this.serviceCache.get(serviceClass));
        } else {
            T s = this.retrofit.create(serviceClass);
            this.serviceCache.put(serviceClass, s);
            return s;
        }
    }

    public void setClient(OkHttpClient client) {
        // Clearing first matters: cached proxies are bound to the old Retrofit and would keep
        // sending through the old client.
        this.serviceCache.clear();
        this.rebuildRetrofit(client);
    }

    public void setBaseUrl(String baseUrl) {
        this.serviceCache.clear();
        this.initRetrofit(baseUrl);
    }

    public static String defaultBaseUrl() {
        String hostAndPort;
        hostAndPort = "localhost:14567";

        String scheme = "http";

        String baseUrl = scheme + "://" + hostAndPort + "/";
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        return baseUrl;
    }

    private void initRetrofit(String baseUrl) {
        this.retrofit = (new Retrofit.Builder()).baseUrl(baseUrl).client(this.okHttpClient).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io())).build();
    }

    // Keeps the current base URL and swaps in the given client.
    private void rebuildRetrofit(OkHttpClient client) {
        String url = defaultBaseUrl();
        // Reusing retrofit.baseUrl() keeps a URL set by setBaseUrl; the default applies only while
        // retrofit is null.
        if (this.retrofit != null) {
            url = this.retrofit.baseUrl().toString();
        }

        this.retrofit = (new Retrofit.Builder()).baseUrl(url).client(this.configureClient(client)).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(io.reactivex.schedulers.Schedulers.io())).build();
    }

    private OkHttpClient configureClient(OkHttpClient client) {
        // The wrapped client is stored in okHttpClient, so a later setBaseUrl builds on it with
        // the same interceptors.
        this.okHttpClient = client.newBuilder().hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }).addInterceptor(new ApiClient.HeaderInterceptor()).addNetworkInterceptor(new ApiClient.LoggingInterceptor()).build();
        return this.okHttpClient;
    }

    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            long t0 = System.nanoTime();
            // The body is copied into a buffer for display; a GET has no body, body() returns
            // null, and the catch logs an empty body instead.
            if (loggingEnabled) {
                String info;
                try {
                    Request copy = request.newBuilder().build();
                    okio.Buffer buffer = new okio.Buffer();
                    copy.body().writeTo(buffer);
                    info = buffer.readUtf8();
                } catch (Exception e) {
                    info = "";
                }

                // As a network interceptor it runs after HeaderInterceptor, so the logged headers
                // include the ones added from the map.
                Log.i("RequestSend", String.format("Sending request %s %s on %s%n---HEADER---%n%s---BODY---%n%s", request.method(), request.url(), chain.connection(), request.headers(), info));
            }

            Response response = chain.proceed(request);
            long t1 = System.nanoTime();
            if (loggingEnabled) {
                // Elapsed nanoseconds become milliseconds by dividing by 1,000,000; 2,500,000 ns
                // prints as 2.5ms.
                Log.i("ResponseReceive", String.format("Received response for %s %s in %.1fms with response code %s%n---HEADER---%n%s", request.method(), response.request().url(), (t1 - t0) / 1000000.0D, response.code(), response.headers()));
            }

            return response;
        }
    }

    // Adds the configured headers to every outgoing request.
    class HeaderInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            Iterator<String> iterator = headers.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                // header() replaces any header of the same name already on the request, so map
                // values win over per-call headers.
                builder.header(key, headers.get(key));
            }

            Request newRequest = builder.build();
            return chain.proceed(newRequest);
        }
    }
}
