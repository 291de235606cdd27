package co.prisator.common.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An XID is the URL-safe Base64 text (22 characters, no padding) of a UUID's 16 bytes, so it can
 * go into a server URL and be turned back into the same UUID.
 */
public class XIDUtils {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static String createXID() {
        return toXID(UUID.randomUUID());
    }

    public static String toXID(UUID uuid) {
        ByteBuffer bytes = ByteBuffer.allocate(16);
        bytes.putLong(uuid.getMostSignificantBits());
        bytes.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(bytes.array(), FLAGS);
    }

    public static UUID fromXID(String xid) {
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(xid, FLAGS));
        return new UUID(bytes.getLong(), bytes.getLong());
    }
}
