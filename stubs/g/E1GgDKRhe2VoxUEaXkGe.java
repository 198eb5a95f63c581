// Stands in for OkHttp's byte-array RequestBody under the shrunk name the app uses; hands the work
// to okhttp3.RequestBody.create.
package g;

public class E1GgDKRhe2VoxUEaXkGe extends RequestBody {

    public E1GgDKRhe2VoxUEaXkGe(BDpmAqegnh54eGHMp8sx contentType, int byteCount, byte[] content, int offset) {
        body = okhttp3.RequestBody.create(contentType != null ? contentType.mediaType : null, content, offset, byteCount);
    }
}
