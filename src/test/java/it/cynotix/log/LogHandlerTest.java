/*
 * Sends records through a Logger to a LogHandler over a LogWriterAppendable and checks the
 * formatted lines and that flush and close reach the wrapped writer.
 */
package it.cynotix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LogHandlerTest {

	/**
	 * Only records flush and close calls, so the written text can still be read afterwards.
	 */
	private static class Inner extends StringWriter {
		boolean flushed, closed;
		@Override public void flush() { flushed = true; }
		@Override public void close() { closed = true; }
	}

	@Test
	void loggerWritesFormattedRecordsAndHandsOnFlushAndClose() {
		Inner inner = new Inner();
		LogHandler handler = new LogHandler(new LogWriterAppendable(inner), FormatterPlain.get());
		Logger logger = Logger.getLogger("LogHandlerTest");
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		try {
			logger.info("first");
			logger.warning("second");
		} finally {
			// Logger.getLogger returns a logger shared by name, so the handler is taken off even
			// when a log call fails.
			logger.removeHandler(handler);
		}
		String[] lines = inner.toString().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("###\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3};INFO;LogHandlerTest;first"), lines[0]);
		assertTrue(lines[1].endsWith(";WARNING;LogHandlerTest;second"), lines[1]);

		handler.flush();
		assertTrue(inner.flushed);
		handler.close();
		assertTrue(inner.closed);
	}
}
