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

import g.BDpmAqegnh54eGHMp8sx;
import g.CL1FAnB40Pb0yHc6aK3Y;
import g.E1GgDKRhe2VoxUEaXkGe;
import g.W64D0XPbJ38XneMiMX0j;
import g.aP9xBajK7omGPOaBtJ5g;
import g.b1nARsAzvuoiczC4o7sA;
import g.tKiYDOEArnyZUwtztbhs;
import g.uLIpyIQ9RVmbD2RhLlwL;
import g.yPt47Cfhe8cYfR2cvaoQ;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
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
     * Shared by every instance and created only by initClient. getText uses it directly, so an
     * ApiClient must have been constructed first.
     */
    public static yPt47Cfhe8cYfR2cvaoQ client;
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
     * Returns "" on any failure, including a null client. The token is optional.
     */
    public static String getText(final String url, final String token) {
        try {
            W64D0XPbJ38XneMiMX0j.EwWPtk7DMTZp9j0iETOf URLBuilder = new W64D0XPbJ38XneMiMX0j.EwWPtk7DMTZp9j0iETOf()
                    .e(url);
            if (token!=null){
                URLBuilder.c_3.a("Authorization", "Bearer " + token);
            }
            CL1FAnB40Pb0yHc6aK3Y response = (CL1FAnB40Pb0yHc6aK3Y) client.a(URLBuilder.a());
            return response.b().h.O();
        } catch (Exception e) {
            AppInstance.logException(e);
            e.printStackTrace();
            return "";
        }
    }

    public static void initClient() {
        uLIpyIQ9RVmbD2RhLlwL h11 = uLIpyIQ9RVmbD2RhLlwL.HTTP_1_1, h2 = uLIpyIQ9RVmbD2RhLlwL.H2_PRIOR_KNOWLEDGE;
        yPt47Cfhe8cYfR2cvaoQ.tFDoBxeSTk5DAGPhfp2s builder = new yPt47Cfhe8cYfR2cvaoQ.tFDoBxeSTk5DAGPhfp2s();
        // Only HTTP/1.1 is listed, so the checks below pass. If H2_PRIOR_KNOWLEDGE is added, it
        // must be the only entry.
        ArrayList<uLIpyIQ9RVmbD2RhLlwL> protocols = new ArrayList<>(Arrays.asList(h11));
        if (!protocols.contains(h2) && !protocols.contains(h11)) {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocols);
        }
        if (protocols.contains(h2) && protocols.size() > 1) {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: "
                    + protocols);
        }
        if (protocols.contains(uLIpyIQ9RVmbD2RhLlwL.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocols);
        }
        if (protocols.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocols.remove(uLIpyIQ9RVmbD2RhLlwL.SPDY_3);
        builder.b = Collections.unmodifiableList(protocols);
        builder.r = new g.vqhVMUWGBwGeGGoPT3bQ(0, 1L, TimeUnit.NANOSECONDS);
        // Each of the three timeouts is 60 seconds.
        builder.x = g.a.VAlSZGy3n4sWfbapW3aQ.d("timeout", 60L, TimeUnit.SECONDS);
        builder.z = g.a.VAlSZGy3n4sWfbapW3aQ.d("timeout", 60L, TimeUnit.SECONDS);
        builder.y = g.a.VAlSZGy3n4sWfbapW3aQ.d("timeout", 60L, TimeUnit.SECONDS);
        builder = enableTls(builder);
        client = new yPt47Cfhe8cYfR2cvaoQ(builder);
    }

    public static yPt47Cfhe8cYfR2cvaoQ.tFDoBxeSTk5DAGPhfp2s enableTls(yPt47Cfhe8cYfR2cvaoQ.tFDoBxeSTk5DAGPhfp2s client) {
        // Below API 22 the connection is forced onto TLS 1.2. Any failure is only logged, and the
        // builder is returned with whatever was set before it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Enable TLS 1.2 explicitly on devices below API 22
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                TrustManagerFactory factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                TrustManager[] trustManagers = factory.getTrustManagers();
                // Exactly one X509 trust manager is required, because it is handed to the builder
                // alongside the socket factory.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                Tls12SocketFactory NoSSLv3Factory = new Tls12SocketFactory(sc.getSocketFactory());
                if (trustManager == null) {
                    throw new NullPointerException("trustManager == null");
                }

                client.l = NoSSLv3Factory;
                client.m = g.a.g.dpzghZCFJS7KfIFCLArT.a.c(trustManager);
                g.SmFaSXlwPvzZkf2StOHr.EwWPtk7DMTZp9j0iETOf specBuilder = new g.SmFaSXlwPvzZkf2StOHr.EwWPtk7DMTZp9j0iETOf(g.SmFaSXlwPvzZkf2StOHr.g_3);
                specBuilder.f(b1nARsAzvuoiczC4o7sA.TLS_1_2);
                g.SmFaSXlwPvzZkf2StOHr cs = new g.SmFaSXlwPvzZkf2StOHr(specBuilder);
                ArrayList<g.SmFaSXlwPvzZkf2StOHr> set = new ArrayList<>();
                set.add(cs);
                // Two further connection specs follow the TLS 1.2 one, so the client is not
                // limited to it.
                set.add(g.SmFaSXlwPvzZkf2StOHr.h);
                set.add(g.SmFaSXlwPvzZkf2StOHr.i);
                client.c = g.a.VAlSZGy3n4sWfbapW3aQ.p(set);
            } catch (Exception exc) {
                AppInstance.logException(exc);
            }
        }
        return client;
    }

    /**
     * Synchronized, so one ApiClient sends one multipart request at a time. It never throws: on
     * any failure it returns code -1 (or the code already read) with an empty result, and a null
     * result also becomes "".
     */
    public synchronized ServerResponse postMultipart(String url, Map<String, String> params, ArrayList<UploadPart> files, String function) {
        int code = -1;
        String result = null;
        try {
            // A random UUID boundary keeps the separator from matching field or file data.
            String boundary = UUID.randomUUID().toString();
            List<aP9xBajK7omGPOaBtJ5g.EwWPtk7DMTZp9j0iETOf> parts = new ArrayList<>();
            h.SmFaSXlwPvzZkf2StOHr boundaryBytes = h.SmFaSXlwPvzZkf2StOHr.g(boundary);
            BDpmAqegnh54eGHMp8sx type = aP9xBajK7omGPOaBtJ5g.f;
            if (type == null) {
                throw new NullPointerException("type == null");
            }
            if (!type.b.equals("multipart")) {
                throw new IllegalArgumentException("multipart != " + type);
            }

            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                byte[] bytes = value.getBytes(g.a.VAlSZGy3n4sWfbapW3aQ.i);
                g.a.VAlSZGy3n4sWfbapW3aQ.e(bytes.length, 0, bytes.length);
                parts.add(aP9xBajK7omGPOaBtJ5g.EwWPtk7DMTZp9j0iETOf.a(key, null, new E1GgDKRhe2VoxUEaXkGe(null, bytes.length, bytes, 0)));
            }
            if (files != null && !files.isEmpty()) {
                AtomicLong size = new AtomicLong(0L);

                final UploadPart.ProgressListener pr = num -> {
                    // Percent is counted against the total of all files, not the current one. For
                    // example, 512 bytes sent of a 2048-byte total gives 25.
                    int p = (int) (num * 100 / size.get());
                    listener.onProgress(p, function);
                };

                for (UploadPart i : files) {
                    i.prepare();
                    parts.add(aP9xBajK7omGPOaBtJ5g.EwWPtk7DMTZp9j0iETOf.a(i.fieldName, i.file.getName(), i));
                    i.progressListener = pr;
                    // Files with in-memory content count their contentLength. Others count the
                    // file's length on disk.
                    i.sentBefore = size.get();
                    size.addAndGet(i.content != null ? i.contentLength : i.file.length());
                }
                Log.d(ApiClient.class.getSimpleName(), "Total Upload Size: " + size);
            }
            // Empty params plus no files ends here. The exception is caught below, so the caller
            // gets code -1 and "".
            if (parts.isEmpty()) {
                throw new IllegalStateException("Multipart body must have at least one part.");
            }
            aP9xBajK7omGPOaBtJ5g body = new aP9xBajK7omGPOaBtJ5g(boundaryBytes, type, parts);
            W64D0XPbJ38XneMiMX0j.EwWPtk7DMTZp9j0iETOf URLBuilder = new W64D0XPbJ38XneMiMX0j.EwWPtk7DMTZp9j0iETOf()
                    .e(url).c("POST", body)
                    .d(function);
            if (token != null) {
                URLBuilder.c_3.a("Authorization", "Bearer " + token);
            }
            URLBuilder.c_3.a("Accept", "application/json");
            CL1FAnB40Pb0yHc6aK3Y response = (CL1FAnB40Pb0yHc6aK3Y) client.a(URLBuilder.a());
            tKiYDOEArnyZUwtztbhs responseBody = response.b();
            code = responseBody.d;
            result = responseBody.h.O();
            responseBody.close();
        } catch (Exception e) {
            AppInstance.logException(e);
            e.printStackTrace();
        }
        if (result == null) {
            result = "";
        }
        return new ServerResponse(code, result);
    }

    public void postAsync(final String cont, final String function, final Map<String, String> params, final ArrayList<UploadPart> files) {
        // Runs on a new plain thread, so onSuccess and onError are called off the calling thread.
        // Listeners must switch threads themselves to touch UI.
        new Thread(() -> {
            try {
                final String url = String.format("%s/Api/%s/%s", baseUrl, cont, function);
                ServerResponse resp = postMultipart(url, params, files, function);
                ApiResponse response;
                // The error is reported only when a listener is set. Without one, a non-200 body
                // is still parsed below.
                if (resp.getStatusCode() != 200 && listener != null) {
                    listener.onError(resp, function);
                    return;
                }

                // Parse errors are caught below and reported as onError with an empty
                // ServerResponse.
                response = gson.fromJson(resp.getResult(), ApiResponse.class);

                // A null parse result is replaced so onSuccess never receives null.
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
     * Blocks the calling thread. Returns an empty ApiResponse on a non-200 status or on any
     * failure.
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
