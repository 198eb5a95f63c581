// Stands in for OkHttp's TlsVersion enum under the shrunk name the app uses; names okhttp3.TlsVersion's.
package g;

public enum b1nARsAzvuoiczC4o7sA {
    TLS_1_2(okhttp3.TlsVersion.TLS_1_2);

    public final okhttp3.TlsVersion version;

    b1nARsAzvuoiczC4o7sA(okhttp3.TlsVersion version) {
        this.version = version;
    }
}
