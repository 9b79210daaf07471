/*
 * A java.util.logging Handler that formats each record with its LogFormatter and appends the text
 * to a LogWriter. Formatting runs outside any lock. Only the append is synchronized on the
 * handler, the same monitor that flush and close take, so whole records reach the writer one at a
 * time. isLoggable returns true, so no record is rejected here. Every level, filter, formatter,
 * encoding and error-manager accessor throws UnsupportedOperationException, so output is set only
 * through the constructor's writer and formatter.
 */
package it.cynotix.log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.ErrorManager;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogHandler
	extends Handler
{
	private LogWriter writer;
	private LogFormatter fortmatter;
	
	public LogHandler(LogWriter writer, LogFormatter fortmatter) {
		super();
		this.writer = writer;
		this.fortmatter = fortmatter;
	}


	@Override
	public void publish(LogRecord record) {
		// Any exception from formatting or appending is swallowed, so the logging caller never
		// sees it and the record is dropped.
		try {
			String outStr = fortmatter.format(record);
			synchronized (this) {
				writer.append(outStr);
			}
		}
		catch (Exception e) {
			//for now silent
		}
	}

	@Override
	public synchronized void flush() {
		// An IOException from the writer is ignored, and the same holds in close.
		try {
			writer.flush();
		} catch (IOException e) {
		}
	}

	@Override
	public synchronized void close() {
		try {
			writer.close();
		} catch (IOException e) {
		}
	}


	/**
	 * Overrides the level and filter checks of Handler, so this handler accepts every record it
	 * receives.
	 */
	@Override
	public boolean isLoggable(LogRecord record) {
		return true;
	}

	
	/**
	 * This and the following overrides throw, so the handler's behaviour can't be changed through
	 * the standard Handler API.
	 */
	@Override
	public synchronized void setFormatter(Formatter newFormatter) throws SecurityException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public Formatter getFormatter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void setEncoding(String encoding) throws SecurityException, UnsupportedEncodingException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public String getEncoding() {
		throw new UnsupportedOperationException();		
	}

	@Override
	public synchronized void setFilter(Filter newFilter) throws SecurityException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public Filter getFilter() {
		throw new UnsupportedOperationException();		
	}

	@Override
	public synchronized void setErrorManager(ErrorManager em) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public ErrorManager getErrorManager() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized void setLevel(Level newLevel) throws SecurityException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public Level getLevel() {
		throw new UnsupportedOperationException();
	}
	

}
