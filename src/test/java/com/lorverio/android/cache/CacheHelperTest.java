/*
 * Checks that CacheHelper.NETWORK treats a null value as removal: after put with null the key
 * reads back null. It also checks that get with a null key returns null instead of throwing.
 */
package com.lorverio.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

	@Test
	public void aNullReplyClearsTheKeyInsteadOfThrowing() {
		CacheHelper.NETWORK.put("seeds", "list");
		assertEquals("list", CacheHelper.NETWORK.get("seeds"));
		// SeedsTask caches null after a failed reply
		CacheHelper.NETWORK.put("seeds", null);
		assertNull(CacheHelper.NETWORK.get("seeds"));
		assertNull(CacheHelper.NETWORK.get(null));
	}
}
