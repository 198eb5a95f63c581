// Stands in for OkHttp's MultipartBody (and its Part) under the shrunk name the app uses; wraps
// okhttp3.MultipartBody.
package g;

import java.util.List;

public class aP9xBajK7omGPOaBtJ5g extends RequestBody {

    // multipart/form-data
    public static final BDpmAqegnh54eGHMp8sx f = new BDpmAqegnh54eGHMp8sx(okhttp3.MultipartBody.FORM);

    public aP9xBajK7omGPOaBtJ5g(h.SmFaSXlwPvzZkf2StOHr boundary, BDpmAqegnh54eGHMp8sx type, List<EwWPtk7DMTZp9j0iETOf> parts) {
        okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder(boundary.bytes.utf8()).setType(type.mediaType);
        for (EwWPtk7DMTZp9j0iETOf part : parts) {
            builder.addPart(part.part);
        }
        body = builder.build();
    }

    // One part of the body
    public static class EwWPtk7DMTZp9j0iETOf {
        public final okhttp3.MultipartBody.Part part;

        public EwWPtk7DMTZp9j0iETOf(okhttp3.MultipartBody.Part part) {
            this.part = part;
        }

        // A form-data part; filename may be null
        public static EwWPtk7DMTZp9j0iETOf a(String name, String filename, RequestBody body) {
            return new EwWPtk7DMTZp9j0iETOf(okhttp3.MultipartBody.Part.createFormData(name, filename, body));
        }
    }
}
