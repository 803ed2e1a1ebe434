/*
 * Tests the cache's eviction policies on five entries taken from a temporary folder. Setup writes
 * six files but fetches only f1 to f5, so each test's fetch of /f6 forces exactly one eviction.
 * The FIFO test relies on the default policy, while the others switch policy first.
 */
package lab15.jsimon.cache;

import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Cache ch;

	// Fills the cache with /f1../f5, inserted in that order
	@Before
	public void fill() throws Exception {
		for (int i = 1; i <= 6; i++)
			Files.writeString(tmp.getRoot().toPath().resolve("f" + i), "file " + i);
		ch = new Cache(tmp.getRoot().getPath());
		for (int i = 1; i <= 5; i++)
			fetch("/f" + i);
	}

	// Dates have millisecond resolution: space the requests
	private void fetch(String key) throws InterruptedException {
		// Without this pause two fetches could share a millisecond, and the LRU test could no
		// longer order /f1 against /f2.
		Thread.sleep(5);
		assertNotNull(ch.getResource(key));
	}

	@Test
	public void fifoDropsTheFirstInserted() throws Exception {
		// Under FIFO this new hit on /f1 does not save it, because it is still the first inserted.
		fetch("/f1");
		fetch("/f6");
		assertFalse(ch.search("/f1"));
		assertTrue(ch.search("/f2"));
		assertEquals(5, Cache.cache.size());
	}

	@Test
	public void lruDropsTheLeastRecentlyUsed() throws Exception {
		assertTrue(ch.policy("LRU"));
		// Under LRU the hit on /f1 leaves /f2 as the oldest use, so /f2 is the one evicted.
		fetch("/f1");
		fetch("/f6");
		assertTrue(ch.search("/f1"));
		assertFalse(ch.search("/f2"));
	}

	@Test
	public void rndDropsOneOfTheFive() throws Exception {
		assertTrue(ch.policy("RND"));
		// The victim is random, so only the new entry and the unchanged size can be checked.
		fetch("/f6");
		assertTrue(ch.search("/f6"));
		assertEquals(5, Cache.cache.size());
	}
}
