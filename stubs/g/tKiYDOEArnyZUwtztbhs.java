// Stands in for OkHttp's Response under the shrunk name the app uses; wraps okhttp3.Response.
package g;

public class tKiYDOEArnyZUwtztbhs {
    public final okhttp3.Response response;
    // Status code and body
    public final int d;
    public final ResponseBody h;

    public tKiYDOEArnyZUwtztbhs(okhttp3.Response response) {
        this.response = response;
        d = response.code();
        h = new ResponseBody(response.body());
    }

    public void close() {
        response.close();
    }
}
