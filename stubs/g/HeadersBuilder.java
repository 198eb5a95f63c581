// Stands in for OkHttp's Headers.Builder (not named by the app: the type of the request builder's
// c_3); wraps okhttp3.Headers.Builder.
package g;

public class HeadersBuilder {
    public final okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();

    // Adds a header
    public HeadersBuilder a(String name, String value) {
        headers.add(name, value);
        return this;
    }
}
