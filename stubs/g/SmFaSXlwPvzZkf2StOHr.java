// Stands in for OkHttp's ConnectionSpec (and its Builder) under the shrunk name the app uses;
// wraps okhttp3.ConnectionSpec.
package g;

public class SmFaSXlwPvzZkf2StOHr {

    // Modern TLS, compatible TLS and cleartext
    public static final SmFaSXlwPvzZkf2StOHr g_3 = new SmFaSXlwPvzZkf2StOHr(okhttp3.ConnectionSpec.MODERN_TLS);
    public static final SmFaSXlwPvzZkf2StOHr h = new SmFaSXlwPvzZkf2StOHr(okhttp3.ConnectionSpec.COMPATIBLE_TLS);
    public static final SmFaSXlwPvzZkf2StOHr i = new SmFaSXlwPvzZkf2StOHr(okhttp3.ConnectionSpec.CLEARTEXT);

    public final okhttp3.ConnectionSpec spec;

    public SmFaSXlwPvzZkf2StOHr(EwWPtk7DMTZp9j0iETOf builder) {
        spec = builder.builder.build();
    }

    public SmFaSXlwPvzZkf2StOHr(okhttp3.ConnectionSpec spec) {
        this.spec = spec;
    }

    public static class EwWPtk7DMTZp9j0iETOf {
        public final okhttp3.ConnectionSpec.Builder builder;

        public EwWPtk7DMTZp9j0iETOf(SmFaSXlwPvzZkf2StOHr spec) {
            builder = new okhttp3.ConnectionSpec.Builder(spec.spec);
        }

        // The TLS versions the spec allows
        public EwWPtk7DMTZp9j0iETOf f(b1nARsAzvuoiczC4o7sA... versions) {
            okhttp3.TlsVersion[] tlsVersions = new okhttp3.TlsVersion[versions.length];
            for (int n = 0; n < versions.length; n++) {
                tlsVersions[n] = versions[n].version;
            }
            builder.tlsVersions(tlsVersions);
            return this;
        }
    }
}
