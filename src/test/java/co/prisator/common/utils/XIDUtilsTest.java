/*
 * Checks that an XID made from a UUID uses only URL-safe Base64 characters and decodes back to the
 * same UUID.
 */
package co.prisator.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XIDUtilsTest {

    @Test
    public void xidIsUrlSafeAndGivesBackItsUuid() {
        // All-ones bytes are "/" in plain Base64.
        UUID uuid = UUID.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");

        String xid = XIDUtils.toXID(uuid);

        // 16 bytes are 128 bits, and at 6 bits a character that needs 22 characters with no
        // padding.
        assertTrue(xid, xid.matches("[A-Za-z0-9_-]{22}"));
        assertEquals(uuid, XIDUtils.fromXID(xid));
    }
}
