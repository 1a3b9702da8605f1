/*
 * Checks the level cache that UrlPermissionCache keeps for web pages. A level stored for any page
 * counts for its whole root domain, and later updates combine their bits. Only http and https URLs
 * are stored. Calls to the local scheme need a level that allows them.
 */
package com.fenreria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlPermissionCacheTest {

    private final UrlPermissionCache cache = UrlPermissionCache.getInstance();

    @Test
    public void levelOfRootDomainGivesPermissions() {
        cache.updateLevel("https://ads.levels.com/page?x=1", 2);
        assertEquals(2, cache.getLevel("https://www.m.levels.com/other"));
        assertTrue(cache.hasVisitPermission("https://levels.com/", 2));
        // Visit permission is a per-bit test: level 2 has bit 2 but not bit 4.
        assertFalse(cache.hasVisitPermission("https://levels.com/", 4));
        assertTrue(cache.isAllowedLocal(cache.getLevel("https://levels.com/"), "xblocal://close"));
        // levels.org is a different root domain, so it has no level.
        assertEquals(0, cache.getLevel("https://levels.org/"));
    }

    @Test
    public void updatesAddBitsAndSkipNonHttp() {
        cache.updateLevel("http://127.0.0.9:81/a", 1);
        cache.updateLevel("http://127.0.0.9:81/b", 4);
        // Bits 1 and 4 combine to 5. The port and the scheme do not split entries, since http on
        // port 81 and https with no port read the same level.
        assertEquals(5, cache.getLevel("https://127.0.0.9/c"));
        cache.updateLevel("ftp://bits.com/", 2);
        cache.updateLevel("", 2);
        // Neither the ftp URL nor the empty string stored anything, so bits.com still reads 0.
        assertEquals(0, cache.getLevel("https://bits.com/"));
        assertEquals(0, cache.getLevel("no url"));
    }

    @Test
    public void localCallsNeedFlagTwoOrFullMask() {
        assertTrue(cache.isAllowedLocal(255, "xblocal://close"));
        // Level 3 holds bit 2, so the local call is allowed. Level 1 lacks bit 2, so the next
        // check is refused.
        assertTrue(cache.isAllowedLocal(3, "xblocal://close"));
        assertFalse(cache.isAllowedLocal(1, "xblocal://close"));
        assertFalse(cache.isAllowedLocal(0, "xblocal://close"));
        // A URL outside the local scheme passes even at level 0.
        assertTrue(cache.isAllowedLocal(0, "https://a.com/"));
    }
}
