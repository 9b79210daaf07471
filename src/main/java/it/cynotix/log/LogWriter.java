/*
 * Log text target that appends, flushes, closes and accepts volume limits.
 */
package it.cynotix.log;

import java.io.Closeable;
import java.io.Flushable;
import java.time.Duration;

public interface LogWriter
	extends Appendable, Closeable, Flushable
{
	
	
	public void addVolumeLimit(Duration interval, long volumeLimit);
	
}
