/*
 * Points both of the app's API clients at one shared OkHttpClient built here. That client either
 * records each request as it goes out, with the app's headers and the stub's status, or runs a
 * step given by a test first. Each install, intercept or fail call replaces the client on both
 * ApiClient singletons, so only the latest one is in force. A test that used fail must call
 * install again to record calls and reach the stub normally. newPhone and login drive the app's
 * own account calls to get a fresh session.
 */
package com.veltadex.juvenile;

import android.content.Context;

import com.veltadex.juvenile.core.api.ApiExtensionsKt;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.network.request.Credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * What the app's two API clients put on the wire: a network interceptor handed to them through their own
 * setters (as ApiConfig's TLS compat does), so it sees each request with the app's headers and the stub's reply.
 */
public final class Wire {
    /** "METHOD /path code", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * The requests that match calls entry for entry, as the network interceptor saw them.
     */
    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public static void install() {
        // Cleared first, so each install starts a fresh record for the current test.
        calls.clear();
        requests.clear();
        use(new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            // Recorded only after proceed returns, so a request that throws instead of answering
            // leaves no entry in either list.
            requests.add(chain.request());
            calls.add(chain.request().method() + " " + chain.request().url().encodedPath() + " " + response.code());
            return response;
        }).build());
    }

    /** Both clients run this step ahead of their own (before the app's headers), for every request. */
    public static void intercept(Interceptor step) {
        // Replaces the client installed before, recorder included.
        use(new OkHttpClient.Builder().addInterceptor(step).build());
    }

    /** Both clients answer the calls of that method whose path ends so with an error 500 of their own (as the stub words its errors), unsent. */
    public static void fail(String method, String pathEnd) {
        // The method must match exactly and the path only at its end, so any prefix before pathEnd
        // still matches.
        intercept(chain -> chain.request().method().equals(method) && chain.request().url().encodedPath().endsWith(pathEnd)
                ? new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(500).message("Server Error")
                        .body(ResponseBody.create(MediaType.parse("application/json"),
                                "{\"error_code\":\"server_error\",\"message\":\"服务器出错\",\"status\":500}")).build()
                : chain.proceed(chain.request()));
    }

    private static void use(OkHttpClient client) {
        com.veltadex.juvenile.client.ApiClient.getInstance().setOkHttpClient(client);
        com.veltadex.juvenile.network.ApiClient.getInstance().setClient(client);
    }

    /** A phone number no other test uses; the stub's login code is its last digits. */
    public static String newPhone() {
        // Pads a number below 100,000,000 to eight digits behind the prefix: 42 gives 13900000042,
        // always eleven characters.
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** Logs a fresh account in through the app's own calls (code = last 4 digits); returns its id. */
    public static String login(Context context) {
        String phone = newPhone();
        AccountRepository.INSTANCE.sendVerificationCode(phone, "sms").blockingGet();
        // substring(7) of an eleven-character phone is its last four digits, e.g. 13900000042
        // gives 0042; the blocking send above finishes before this login starts.
        Credentials credentials = AccountRepository.INSTANCE.loginWithPhone(phone, phone.substring(7)).blockingGet();
        // Stores the session so later app calls run as this account.
        ApiExtensionsKt.saveSession(credentials, context);
        return credentials.getAccountId();
    }
}
