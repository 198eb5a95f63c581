// Stands in for OkHttp's Protocol enum under the shrunk name the app uses; each names okhttp3.Protocol's.
package g;

public enum uLIpyIQ9RVmbD2RhLlwL {
    HTTP_1_0(okhttp3.Protocol.HTTP_1_0),
    HTTP_1_1(okhttp3.Protocol.HTTP_1_1),
    SPDY_3(okhttp3.Protocol.SPDY_3),
    H2_PRIOR_KNOWLEDGE(okhttp3.Protocol.H2_PRIOR_KNOWLEDGE);

    public final okhttp3.Protocol protocol;

    uLIpyIQ9RVmbD2RhLlwL(okhttp3.Protocol protocol) {
        this.protocol = protocol;
    }
}
