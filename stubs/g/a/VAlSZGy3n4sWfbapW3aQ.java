// Stands in for OkHttp's internal Util under the shrunk name the app uses; hands each call to okhttp3.internal.Util.
package g.a;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.internal.Util;

public class VAlSZGy3n4sWfbapW3aQ {

    public static final Charset i = Util.UTF_8;

    // A timeout in milliseconds; throws for a negative or out-of-range value
    public static int d(String name, long duration, TimeUnit unit) {
        return Util.checkDuration(name, duration, unit);
    }

    // Bounds check of offset and count against an array of the given length
    public static void e(long arrayLength, long offset, long count) {
        Util.checkOffsetAndCount(arrayLength, offset, count);
    }

    // An unmodifiable copy of the list
    public static <T> List<T> p(List<T> list) {
        return Util.immutableList(list);
    }
}
