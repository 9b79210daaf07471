/*
 * Checks the text FormatterPlain makes for a record: a header of local time, level, logger name
 * and single-line values joined by ';', then each multi-line value and the throwable as further
 * lines.
 */
package it.cynotix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class FormatterPlainTest {

	private static final Instant WHEN = Instant.parse("2026-03-04T05:06:07.089Z");

	private static LogRecord record(Level level, String msg) {
		LogRecord rec = new LogRecord(level, msg);
		rec.setLoggerName("app.db");
		rec.setInstant(WHEN);
		return rec;
	}

	/**
	 * Builds the expected time in the default zone with the formatter's own pattern, so the tests
	 * pass in any zone.
	 */
	private static String header() {
		return "###" + LocalDateTime.ofInstant(WHEN, ZoneId.systemDefault())
			.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
	}

	@Test
	void headerHoldsSingleLineValuesAndMultiLineValuesFollowIt() {
		LogRecord rec = record(Level.WARNING, "query\nfailed");
		rec.setParameters(new Object[] { "p1", "a\r\nb", 42 });
		// The message and "a\r\nb" hold line breaks, so they leave the header and go below it,
		// with "##  " on each one's first line and "#  " on the rest; p1 and 42 stay in the
		// header.
		assertEquals(header() + ";WARNING;app.db;p1;42\n"
			+ "##  query\n#  failed\n"
			+ "##  a\n#  b\n", FormatterPlain.get().format(rec));
	}

	@Test
	void nullParameterIsWrittenNotDropped() {
		LogRecord rec = record(Level.INFO, "m");
		rec.setParameters(new Object[] { null, "p" });
		// A null parameter is written as "null", so later values keep their places.
		assertEquals(header() + ";INFO;app.db;m;null;p\n", FormatterPlain.get().format(rec));
	}

	@Test
	void throwableAndEachCauseFollowWithTheirFrames() {
		IllegalStateException cause = new IllegalStateException("inner");
		cause.setStackTrace(new StackTraceElement[] { new StackTraceElement("C", "n", "C.java", 2) });
		IOException e = new IOException("outer", cause);
		e.setStackTrace(new StackTraceElement[] { new StackTraceElement("B", "m", "B.java", 1) });
		LogRecord rec = record(Level.SEVERE, "boom");
		rec.setThrown(e);
		assertEquals(header() + ";SEVERE;app.db;boom\n"
			+ "##  IOException: outer\n#        B.m(B.java:1)\n"
			+ "##  Coused by IllegalStateException: inner\n#        C.n(C.java:2)\n",
			FormatterPlain.get().format(rec));
	}
}
