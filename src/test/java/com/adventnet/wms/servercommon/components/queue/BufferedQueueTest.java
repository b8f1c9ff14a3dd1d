/*
 * Exercises a queue that keeps a set number of items in memory and writes the rest to ".bq" files
 * in its directory. Items come back in the order they were added, across memory and files, and the
 * files are gone once the queue is drained. A closed persistent queue is read back by a new queue
 * on the same directory and name. Drops take the oldest items first.
 */
package com.adventnet.wms.servercommon.components.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedQueueTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Counts the queue's spill files; listFiles returns null when the path is not a readable
	 * directory, and that is counted as zero.
	 */
	private static int spillFiles(File dir) {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".bq"));
		return files == null ? 0 : files.length;
	}

	@Test
	public void spillsPastItsSizeAndGivesItemsBackInOrder() throws Exception {
		File dir = tmp.newFolder("q");
		// Built with 3 as its size, so adding ten items must spill to disk, which the next asserts
		// check.
		BufferedQueue bq = new BufferedQueue(dir.getPath(), "test", 3, false, "TEST", "spill");
		for (int i = 0; i < 10; i++) {
			bq.add(i);
		}
		assertEquals(10, bq.size());
		assertTrue(spillFiles(dir) > 0);
		for (int i = 0; i < 10; i++) {
			assertEquals(i, bq.poll(100));
		}
		assertTrue(bq.isEmpty());
		assertNull(bq.get());
		assertEquals(0, spillFiles(dir));
		// After ten polls the "out" statistic reads "10", as a string.
		assertEquals("10", bq.getWmsQStats().get("out"));
	}

	@Test
	public void closedQueueSurvivesReopening() throws Exception {
		File dir = tmp.newFolder("q");
		BufferedQueue bq = new BufferedQueue(dir.getPath(), "test", 2, true, "TEST", "reopen");
		for (int i = 0; i < 5; i++) {
			bq.add("item" + i);
		}
		assertEquals("item0", bq.poll());
		bq.close();
		assertNull(bq.get());
		// Closing empties what get can see, yet add still succeeds; the reopened queue below must
		// return this item too.
		bq.add("item5"); // while closed: straight to a file
		// Takes the closed queue out of BQInventory before a queue with the same directory and
		// name is created.
		BQInventory.unRegister(bq);

		BufferedQueue reopened = new BufferedQueue(dir.getPath(), "test", 2, true, "TEST", "reopen");
		// Five remain: item0 was polled before close, items 1 to 4 were still queued, and item5
		// was added while closed.
		assertEquals(5, reopened.size());
		for (int i = 1; i <= 5; i++) {
			assertEquals("item" + i, reopened.poll(100));
		}
		assertTrue(reopened.isEmpty());
	}

	@Test
	public void dropRemovesTheOldestItemsAcrossMemoryAndFiles() throws Exception {
		File dir = tmp.newFolder("q");
		BufferedQueue bq = new BufferedQueue(dir.getPath(), "test", 3, false);
		for (int i = 0; i < 10; i++) {
			bq.add(i);
		}
		// drop(5) removes items 0 to 4 from memory and files, so the next poll returns 5; dropAll
		// then clears the rest, spill files included.
		assertTrue(bq.drop(5));
		assertEquals(5, bq.size());
		assertEquals(5, bq.poll(100));
		assertTrue(bq.dropAll());
		assertTrue(bq.isEmpty());
		assertEquals(0, spillFiles(dir));
	}
}
