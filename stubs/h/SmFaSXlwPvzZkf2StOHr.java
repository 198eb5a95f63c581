// Stands in for Okio's ByteString under the shrunk name the app uses; wraps okio.ByteString.
package h;

public class SmFaSXlwPvzZkf2StOHr {
    public final okio.ByteString bytes;

    public SmFaSXlwPvzZkf2StOHr(okio.ByteString bytes) {
        this.bytes = bytes;
    }

    // The UTF-8 bytes of the string
    public static SmFaSXlwPvzZkf2StOHr g(String s) {
        return new SmFaSXlwPvzZkf2StOHr(okio.ByteString.encodeUtf8(s));
    }
}
