// Stands in for OkHttp's RequestBody (not named by the app: the base of the byte-array body,
// the multipart body and the app's UploadPart); it is an okhttp3.RequestBody, by default handing
// the work to the okhttp3 body it wraps.
package g;

import java.io.IOException;

import okio.BufferedSink;

public abstract class RequestBody extends okhttp3.RequestBody {

    public okhttp3.RequestBody body;

    @Override
    public okhttp3.MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }
}
