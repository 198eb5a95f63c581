/*
 * Sends multipart form POSTs and plain GETs through one static OkHttp client, which the first
 * constructor call builds when none exists. The client uses HTTP/1.1 only, keeps no idle
 * connections, waits up to 60 seconds per timeout and, below API 22, forces TLS 1.2. post and
 * postAsync build the URL from baseUrl, a controller and a function name, hand it to
 * postMultipart, and parse a 200 body into an ApiResponse with Gson. postAsync does this on a new
 * thread and reports to the ApiCallback listener, which also gets upload percentages. Exceptions
 * are logged and become code -1 with an empty body, or an empty ApiResponse, not thrown.
 */
package app.api;

import android.os.Build;
import android.util.Log;

import app.shared.common.utils.AppUtils;
import com.google.gson.Gson;
import com.app.network.common.ApiCallback;
import com.app.network.common.Tls12SocketFactory;
import com.app.network.common.UploadPart;
import com.common.app.AppInstance;

import com.beldario.captain.models.ApiResponse;
import com.beldario.captain.models.ServerResponse;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ApiClient {

    /**
     * Shared by every instance and by getText; it stays null until a constructor or initClient
     * runs, and a getText call made before that returns "" from its catch.
     */
    public static OkHttpClient client;
    public static String baseUrl = "https://backend.example";
    public final Gson gson;
    public String token;
    public ApiCallback listener;

    public ApiClient(ApiCallback listener, final String token) {
        this.listener = listener;
        this.token = token;
        gson = AppUtils.getGson();
        if (client == null) {
            initClient();
        }
    }

    /**
     * Blocking GET that returns the body as text; the bearer header is added only for a non-null
     * token, and any exception, including a null body, yields "".
     */
    public static String getText(final String url, final String token) {
        try {
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url);
            if (token!=null){
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            Call call = client.newCall(requestBuilder.build());
            return call.execute().body().string();
        } catch (Exception e) {
            AppInstance.logException(e);
            e.printStackTrace();
            return "";
        }
    }

    public static void initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only HTTP/1.1. protocols() itself rejects a list without HTTP/1.1 or
        // H2_PRIOR_KNOWLEDGE, H2_PRIOR_KNOWLEDGE beside another entry, HTTP/1.0 and null.
        builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        // No idle connections and a one-nanosecond keep-alive, so each finished connection is
        // evicted at once and every request opens a new one.
        builder.connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS));
        builder.connectTimeout(60L, TimeUnit.SECONDS);
        builder.writeTimeout(60L, TimeUnit.SECONDS);
        builder.readTimeout(60L, TimeUnit.SECONDS);
        // enableTls returns the same builder it receives, so reassigning it changes nothing else.
        builder = enableTls(builder);
        client = builder.build();
    }

    public static OkHttpClient.Builder enableTls(OkHttpClient.Builder client) {
        // On API 22 and above the builder is returned untouched; below it, any failure in this
        // block is logged and the builder keeps OkHttp's default TLS setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Enable TLS 1.2 explicitly on devices below API 22
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                // sslSocketFactory needs the matching trust manager, so the platform default store
                // must yield exactly one X509TrustManager or setup is abandoned.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                Tls12SocketFactory tls12Factory = new Tls12SocketFactory(sc.getSocketFactory());
                if (trustManager == null) {
                    throw new NullPointerException("trustManager == null");
                }

                client.sslSocketFactory(tls12Factory, trustManager);
                // Specs are listed in order: a MODERN_TLS copy limited to TLS 1.2, then
                // COMPATIBLE_TLS, then CLEARTEXT, which keeps plain http URLs allowed.
                ConnectionSpec.Builder specBuilder = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS);
                specBuilder.tlsVersions(TlsVersion.TLS_1_2);
                ConnectionSpec cs = specBuilder.build();
                ArrayList<ConnectionSpec> set = new ArrayList<>();
                set.add(cs);
                set.add(ConnectionSpec.COMPATIBLE_TLS);
                set.add(ConnectionSpec.CLEARTEXT);
                client.connectionSpecs(set);
            } catch (Exception exc) {
                AppInstance.logException(exc);
            }
        }
        return client;
    }

    /**
     * Synchronized, so one instance runs one upload at a time and the shared listener gets
     * progress for a single function name.
     */
    public synchronized ServerResponse postMultipart(String url, Map<String, String> params, ArrayList<UploadPart> files, String function) {
        int code = -1;
        String result = null;
        try {
            String boundary = UUID.randomUUID().toString();
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder(boundary).setType(MultipartBody.FORM);

            for (Map.Entry<String, String> e : params.entrySet()) {
                bodyBuilder.addFormDataPart(e.getKey(), e.getValue());
            }
            if (files != null && !files.isEmpty()) {
                // An AtomicLong because the lambda can only capture an effectively final variable;
                // the lambda reads it after the loop, so it divides by the full total.
                AtomicLong size = new AtomicLong(0L);

                final UploadPart.ProgressListener pr = num -> {
                    int p = (int) (num * 100 / size.get());
                    listener.onProgress(p, function);
                };

                for (UploadPart i : files) {
                    // Each part is prepared before it is added and measured; in-memory content
                    // counts by contentLength, otherwise by the file's length on disk.
                    i.prepare();
                    bodyBuilder.addFormDataPart(i.fieldName, i.file.getName(), i);
                    i.progressListener = pr;
                    // sentBefore is the byte count of all earlier parts, for example 0 and 300 for
                    // parts of 300 and 700 bytes; with a total of 1000, a num of 650 reports
                    // 650*100/1000 = 65 percent.
                    i.sentBefore = size.get();
                    size.addAndGet(i.content != null ? i.contentLength : i.file.length());
                }
                Log.d(ApiClient.class.getSimpleName(), "Total Upload Size: " + size);
            }
            // Empty params plus no files ends here: build() throws. The exception is caught below,
            // so the caller gets code -1 and "".
            MultipartBody body = bodyBuilder.build();
            Request.Builder requestBuilder = new Request.Builder()
                    .url(url).method("POST", body)
                    .tag(function);
            if (token != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            requestBuilder.addHeader("Accept", "application/json");
            Call call = client.newCall(requestBuilder.build());
            Response response = call.execute();
            // The body is read for any status, so a non-200 reply still carries the server's text
            // to the caller.
            code = response.code();
            result = response.body().string();
            response.close();
        } catch (Exception e) {
            AppInstance.logException(e);
            e.printStackTrace();
        }
        // A non-null result lets callers read the text without a null check.
        if (result == null) {
            result = "";
        }
        return new ServerResponse(code, result);
    }

    /**
     * Returns at once; the callbacks run on the new background thread, not the caller's. A non-200
     * status goes to onError with the real ServerResponse, while a parse error or other exception
     * goes to onError with a default ServerResponse.
     */
    public void postAsync(final String cont, final String function, final Map<String, String> params, final ArrayList<UploadPart> files) {
        new Thread(() -> {
            try {
                final String url = String.format("%s/Api/%s/%s", baseUrl, cont, function);
                ServerResponse resp = postMultipart(url, params, files, function);
                ApiResponse response;
                if (resp.getStatusCode() != 200 && listener != null) {
                    listener.onError(resp, function);
                    return;
                }

                response = gson.fromJson(resp.getResult(), ApiResponse.class);

                // Gson returns null for an empty body, which then counts as success with an empty
                // ApiResponse.
                if (response == null)
                    response = new ApiResponse();
                if (listener != null)
                    listener.onSuccess(response, function);
            } catch (Exception e) {
                AppInstance.logException(e);
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(new ServerResponse(), function);
                }
            }
        }).start();
    }

    /**
     * Blocks the caller; a non-200 status, an empty body or a parse failure all return a fresh
     * ApiResponse, so this return value cannot tell them apart.
     */
    public ApiResponse post(final String cont, final String function, final Map<String, String> params, final ArrayList<UploadPart> files) {
        ApiResponse response = new ApiResponse();
        try {
            final String url = String.format("%s/Api/%s/%s", baseUrl, cont, function);
            ServerResponse resp = postMultipart(url, params, files, function);
            if (resp.getStatusCode() != 200)
                return response;
            response = gson.fromJson(resp.getResult(), ApiResponse.class);
            if (response == null)
                response = new ApiResponse();
        } catch (Exception e) {
            AppInstance.logException(e);
            e.printStackTrace();
        }
        return response;
    }
}
