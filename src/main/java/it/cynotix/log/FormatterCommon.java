package it.cynotix.log;

import java.time.format.DateTimeFormatter;

/**
 * Common base of the formatters.
 */
public abstract class FormatterCommon {
	/**
	 * Local date-time of the record. It holds no ';', the header's separator.
	 */
	protected final static DateTimeFormatter DTF_LOGDATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * Splits multi-line values on "\n" and "\r\n" alike.
	 */
	protected final static String NLREGEX = "\r?\n";
}
