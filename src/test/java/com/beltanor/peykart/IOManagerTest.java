/*
 * Checks that clearing a folder on external storage returns how many files it removed. Before any
 * folder exists the count is zero, not an error; one file placed under the reports folder gives a
 * count of one.
 */
package com.beltanor.peykart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class IOManagerTest extends AppTest {

	@Test
	public void clearingTheFoldersOnTheCardCountsWhatWasThereMissingFoldersIncluded() throws Exception {
		IOManager.init(app);
		// Nothing has been created under appRoot yet, so the archive folders are missing and the
		// count must be zero.
		assertEquals(0, IOManager.clearArchivesFromSD(app));

		File videos = new File(IOManager.appRoot, "reports/media/videos/");
		assertTrue(videos.mkdirs());
		File video = new File(videos, "report.mp4");
		assertTrue(video.createNewFile());
		assertEquals(1, IOManager.clearReportsFromSD(app));
		assertFalse(video.exists());
	}
}
