// Stands in for OkHttp's Request (and its Builder) under the shrunk name the app uses; wraps okhttp3.Request.
package g;

public class W64D0XPbJ38XneMiMX0j {
    public final okhttp3.Request request;

    public W64D0XPbJ38XneMiMX0j(okhttp3.Request request) {
        this.request = request;
    }

    public static class EwWPtk7DMTZp9j0iETOf {
        public final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        // The request's headers
        public final HeadersBuilder c_3 = new HeadersBuilder();

        // The URL
        public EwWPtk7DMTZp9j0iETOf e(String url) {
            builder.url(url);
            return this;
        }

        // The method and its body
        public EwWPtk7DMTZp9j0iETOf c(String method, RequestBody body) {
            builder.method(method, body);
            return this;
        }

        // The request's tag
        public EwWPtk7DMTZp9j0iETOf d(Object tag) {
            builder.tag(tag);
            return this;
        }

        // Builds the request
        public W64D0XPbJ38XneMiMX0j a() {
            return new W64D0XPbJ38XneMiMX0j(builder.headers(c_3.headers.build()).build());
        }
    }
}
