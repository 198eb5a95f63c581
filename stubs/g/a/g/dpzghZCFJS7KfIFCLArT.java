// Stands in for OkHttp's Platform under the shrunk name the app uses; hands the work to okhttp3.internal.platform.Platform.
package g.a.g;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.CertificateChainCleaner;

public class dpzghZCFJS7KfIFCLArT {

    // The current platform
    public static final dpzghZCFJS7KfIFCLArT a = new dpzghZCFJS7KfIFCLArT(Platform.get());

    public final Platform platform;

    public dpzghZCFJS7KfIFCLArT(Platform platform) {
        this.platform = platform;
    }

    // The certificate chain cleaner for the trust manager
    public ChainCleaner c(X509TrustManager trustManager) {
        return new ChainCleaner(trustManager, platform.buildCertificateChainCleaner(trustManager));
    }

    // The platform's cleaner, keeping the trust manager it was built from: okhttp3 takes the
    // trust manager together with the socket factory.
    public static class ChainCleaner extends CertificateChainCleaner {
        public final X509TrustManager trustManager;
        public final CertificateChainCleaner cleaner;

        public ChainCleaner(X509TrustManager trustManager, CertificateChainCleaner cleaner) {
            this.trustManager = trustManager;
            this.cleaner = cleaner;
        }

        @Override
        public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
            return cleaner.clean(chain, hostname);
        }
    }
}
