package g;

import java.io.IOException;

import okio.BufferedSink;

// Stands in for OkHttp's byte-array RequestBody under the shrunk name the app uses; hands the work
// to okhttp3.RequestBody.create.
public class E1GgDKRhe2VoxUEaXkGe extends RequestBody {
    public final okhttp3.RequestBody body;

    public E1GgDKRhe2VoxUEaXkGe(BDpmAqegnh54eGHMp8sx contentType, int byteCount, byte[] content, int offset) {
        body = okhttp3.RequestBody.create(contentType != null ? contentType.mediaType : null, content, offset, byteCount);
    }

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
