package com.veltadex.juvenile;

import android.content.Context;

import com.veltadex.juvenile.core.api.ApiExtensionsKtKt;
import com.veltadex.juvenile.data.AccountRepository;
import com.veltadex.juvenile.network.request.Credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * What the app's two API clients put on the wire: a network interceptor handed to them through their own
 * setters (as ApiConfig's TLS compat does), so it sees each request with the app's headers and the stub's reply.
 */
public final class Wire {
    /** "METHOD /path code", in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    public static void install() {
        calls.clear();
        requests.clear();
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            okhttp3.Response response = chain.proceed(chain.request());
            requests.add(chain.request());
            calls.add(chain.request().method() + " " + chain.request().url().encodedPath() + " " + response.code());
            return response;
        }).build();
        com.veltadex.juvenile.client.ApiClient.getInstance().setOkHttpClient(client);
        com.veltadex.juvenile.network.ApiClient.getInstance().setClient(client);
    }

    /** A phone number no other test uses; the stub's login code is its last digits. */
    public static String newPhone() {
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    /** Logs a fresh account in through the app's own calls (code = last 4 digits); returns its id. */
    public static String login(Context context) {
        String phone = newPhone();
        AccountRepository.INSTANCE.sendVerificationCode(phone, "sms").blockingGet();
        Credentials credentials = AccountRepository.INSTANCE.loginWithPhone(phone, phone.substring(7)).blockingGet();
        ApiExtensionsKtKt.saveSession(credentials, context);
        return credentials.getAccountId();
    }
}
