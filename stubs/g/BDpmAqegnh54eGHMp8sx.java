// Stands in for OkHttp's MediaType under the shrunk name the app uses; wraps okhttp3.MediaType.
package g;

public class BDpmAqegnh54eGHMp8sx {
    public final okhttp3.MediaType mediaType;
    // The type, e.g. "multipart"
    public final String b;

    public BDpmAqegnh54eGHMp8sx(okhttp3.MediaType mediaType) {
        this.mediaType = mediaType;
        b = mediaType.type();
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }
}
