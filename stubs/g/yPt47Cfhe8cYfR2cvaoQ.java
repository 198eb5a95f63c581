// Stands in for OkHttp's OkHttpClient (and its Builder) under the shrunk name the app uses;
// the work is handed to okhttp3.OkHttpClient.
package g;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

public class yPt47Cfhe8cYfR2cvaoQ {

    // The dispatcher: lists the calls running on this client
    public final D3UufneTottHGknxWdXk a = new D3UufneTottHGknxWdXk();
    public final okhttp3.OkHttpClient client;

    public yPt47Cfhe8cYfR2cvaoQ(tFDoBxeSTk5DAGPhfp2s builder) {
        okhttp3.OkHttpClient.Builder real = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(builder.x, TimeUnit.MILLISECONDS)
                .readTimeout(builder.y, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.z, TimeUnit.MILLISECONDS);
        if (builder.b != null) {
            List<okhttp3.Protocol> protocols = new ArrayList<>();
            for (uLIpyIQ9RVmbD2RhLlwL protocol : builder.b) {
                protocols.add(protocol.protocol);
            }
            real.protocols(protocols);
        }
        if (builder.c != null) {
            List<okhttp3.ConnectionSpec> specs = new ArrayList<>();
            for (SmFaSXlwPvzZkf2StOHr spec : builder.c) {
                specs.add(spec.spec);
            }
            real.connectionSpecs(specs);
        }
        if (builder.l != null && builder.m != null) {
            real.sslSocketFactory(builder.l, builder.m.trustManager);
        }
        if (builder.r != null) {
            real.connectionPool(builder.r.pool);
        }
        client = real.build();
    }

    // A new call for the request
    public CL1FAnB40Pb0yHc6aK3Y a(W64D0XPbJ38XneMiMX0j request) {
        return new CL1FAnB40Pb0yHc6aK3Y(this, client.newCall(request.request));
    }

    // The client's settings; a field left unset keeps OkHttp's default
    public static class tFDoBxeSTk5DAGPhfp2s {
        public List<uLIpyIQ9RVmbD2RhLlwL> b;
        public List<SmFaSXlwPvzZkf2StOHr> c;
        public SSLSocketFactory l;
        public g.a.g.dpzghZCFJS7KfIFCLArT.ChainCleaner m;
        public vqhVMUWGBwGeGGoPT3bQ r;
        // Connect, read and write timeouts in milliseconds (0 = none)
        public int x = 10000, y = 10000, z = 10000;
    }
}
