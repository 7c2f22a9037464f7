package com.brivivan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilitiesTest {

	@Test
	public void readingAFileClosesIt() throws Exception {
		File file = File.createTempFile("lines", ".txt");
		try {
			Files.write(file.toPath(), "# comment\nfirst\nsecond\n".getBytes(StandardCharsets.UTF_8));
			int open = new File("/proc/self/fd").list().length;
			for (int i = 0; i < 50; i++) {
				assertArrayEquals(new String[] { "first", "second" }, FileUtilities.readFile(file.getPath()));
			}
			int after = new File("/proc/self/fd").list().length;
			assertTrue(open + " descriptors open before, " + after + " after", after < open + 10);
		} finally {
			file.delete();
		}
	}
}
