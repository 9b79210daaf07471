/*
 * Contract for turning a LogRecord into the text a LogHandler writes.
 */
package it.cynotix.log;

import java.util.logging.LogRecord;

public interface LogFormatter {

	String format(LogRecord logRec);

}
