// Stands in for OkHttp's ConnectionPool under the shrunk name the app uses; wraps okhttp3.ConnectionPool.
package g;

import java.util.concurrent.TimeUnit;

public class vqhVMUWGBwGeGGoPT3bQ {
    public final okhttp3.ConnectionPool pool;

    public vqhVMUWGBwGeGGoPT3bQ(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        pool = new okhttp3.ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit);
    }
}
