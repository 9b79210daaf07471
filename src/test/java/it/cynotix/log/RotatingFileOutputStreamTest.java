/*
 * Exercises RotatingFileOutputStream in a temporary directory: when buffered bytes reach the file,
 * reuse of the newest file of a base name, a new file when that one is too large or too old or a
 * write would pass the size limit, timed auto flush, and the minimums Conf accepts.
 */
package it.cynotix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotatingFileOutputStreamTest {

	@TempDir
	Path dir;

	/**
	 * Sorted by name, and the tests take the last as the newest.
	 */
	private List<Path> files(String base) throws IOException {
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(p -> p.getFileName().toString().startsWith(base + "_")).sorted().collect(Collectors.toList());
		}
	}

	private String only(String base) throws IOException {
		List<Path> fs = files(base);
		assertEquals(1, fs.size(), fs.toString());
		return Files.readString(fs.get(0));
	}

	/** An existing file of the base name, named for the given time. */
	private Path existing(String base, LocalDateTime when, String content) throws IOException {
		return Files.writeString(dir.resolve(base + "_" + when.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))), content);
	}

	@Test
	void bufferedWritesReachTheFileOnFlushCloseOrOverflow() throws IOException {
		RotatingFileOutputStream out = RotatingFileOutputStream.conf(dir, "app").build();
		out.writeLine("héllo");
		// The file already exists but is empty, since writeLine only filled the buffer.
		assertEquals("", only("app"));
		out.flush();
		assertEquals("héllo\n", only("app"));
		out.append("x");
		out.close();
		assertEquals("héllo\nx", only("app"));

		// "éé" is 4 UTF-8 bytes: it fills a 4-byte buffer, and one more byte overflows it
		RotatingFileOutputStream small = RotatingFileOutputStream.conf(dir, "small").withBufferSize(4).build();
		small.append("éé");
		assertEquals("", only("small"));
		small.append('a');
		// The overflowing byte sends the buffered bytes and itself to the file.
		assertEquals("ééa", only("small"));
		small.close();

		// A buffer size of zero writes each append straight to the file.
		RotatingFileOutputStream direct = RotatingFileOutputStream.conf(dir, "direct").withBufferSize(0).build();
		direct.append("a");
		assertEquals("a", only("direct"));
		direct.close();
	}

	@Test
	void newestFileOfTheBaseNameIsReusedWithinTheLimits() throws IOException {
		// A minute back, so the newest file is recent enough to be reused.
		LocalDateTime earlier = LocalDateTime.now().minusMinutes(1);
		existing("app", earlier.minusMinutes(5), "older\n");
		Path newest = existing("app", earlier, "old\n");
		existing("other", earlier, "x");
		RotatingFileOutputStream out = RotatingFileOutputStream.conf(dir, "app").build();
		out.writeLine("new");
		out.close();
		// No new file was made: the line went to the newest of the two, and the other base name is
		// untouched.
		assertEquals(2, files("app").size());
		assertEquals("old\nnew\n", Files.readString(newest));
		assertEquals("x", only("other"));
	}

	@Test
	void newestFileTooBigOrTooOldStartsANewFile() throws IOException {
		Path big = existing("big", LocalDateTime.now().minusMinutes(1), "x".repeat(10_001));
		RotatingFileOutputStream out = RotatingFileOutputStream.conf(dir, "big").withSizeLimit(10_000).build();
		// 10_001 bytes is over the 10_000 limit, so build already opens a second file and leaves
		// the big one as it was.
		assertEquals(2, files("big").size());
		out.close();
		assertEquals(10_001, Files.size(big));

		// Eleven minutes old against a ten-minute limit also starts a new file at build.
		Path old = existing("old", LocalDateTime.now().minusMinutes(11), "old");
		out = RotatingFileOutputStream.conf(dir, "old").withTimeLimit(Duration.ofMinutes(10)).build();
		assertEquals(2, files("old").size());
		out.close();
		assertEquals("old", Files.readString(old));
	}

	@Test
	void writePastTheSizeLimitGoesToANewFile() throws IOException {
		Path first = existing("app", LocalDateTime.now().minusMinutes(1), "x".repeat(9_990));
		RotatingFileOutputStream out = RotatingFileOutputStream.conf(dir, "app")
			.withSizeLimit(10_000).withBufferSize(0).build();
		out.append("12345");
		out.append("abcdefghij");
		out.close();
		// 9_990 + 5 = 9_995 fits under 10_000, but 10 more would make 10_005, so the whole second
		// append goes to a new file.
		assertEquals("x".repeat(9_990) + "12345", Files.readString(first));
		assertEquals(2, files("app").size());
		assertEquals("abcdefghij", Files.readString(files("app").get(1)));
	}

	@Test
	void autoFlushWritesABufferedLineWithoutAFlushCall() throws Exception {
		RotatingFileOutputStream out = RotatingFileOutputStream.conf(dir, "app")
			.withAutoFlush(Duration.ofSeconds(2)).build();
		out.writeLine("later");
		assertEquals("", only("app"));
		// Polls at most 40 times 100 ms, twice the 2-second interval, with no flush call.
		for (int i = 0; i < 40 && only("app").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals("later\n", only("app"));
		out.close();
	}

	@Test
	void confRefusesValuesBelowTheMinimums() {
		RotatingFileOutputStream.Conf conf = RotatingFileOutputStream.conf(dir, "app");
		// Each value is one step under its minimum: 10_000 bytes, 10 minutes, 2 seconds.
		assertThrows(IllegalArgumentException.class, () -> conf.withSizeLimit(9_999));
		assertThrows(IllegalArgumentException.class, () -> conf.withTimeLimit(Duration.ofMinutes(9)));
		assertThrows(IllegalArgumentException.class, () -> conf.withAutoFlush(Duration.ofMillis(1_999)));
	}
}
