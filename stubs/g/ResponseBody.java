// Stands in for OkHttp's ResponseBody (not named by the app: the type of the response's h);
// wraps okhttp3.ResponseBody.
package g;

import java.io.IOException;

public class ResponseBody {
    public final okhttp3.ResponseBody body;

    public ResponseBody(okhttp3.ResponseBody body) {
        this.body = body;
    }

    // Reads the whole body as a String
    public String O() throws IOException {
        return body.string();
    }
}
