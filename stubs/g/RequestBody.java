package g;

// Stands in for OkHttp's RequestBody (not named by the app: the base of the byte-array body,
// the multipart body and the app's UploadPart); it is an okhttp3.RequestBody.
public abstract class RequestBody extends okhttp3.RequestBody {
}
