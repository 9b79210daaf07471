/*
 * Wraps any Appendable as a LogWriter and passes each append through only when the configured
 * volume limits allow its character count. With no limit added, every append passes. When a check
 * fails, a single marker line is written to the wrapped target; later rejected appends add nothing
 * until a check passes again, which re-arms the marker. close and flush reach the target only if
 * it is Closeable or Flushable.
 */
package it.cynotix.log;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;

public class LogWriterAppendable
	implements LogWriter
{
	private Appendable inner;
	
	//filtro per limitare il volume di output espresso in caratteri
	private VolumeLimitMulti volumeLimit = null;

	//se l'avviso di superamento è già stato registrato? è utile registrarne solo uno
	private boolean volumeLimitReached = false;
	
	public LogWriterAppendable(Appendable inner) {
		this.inner = inner;		
	}
	
	/**
	 * Holding the VolumeLimitMulti lock covers both the counters and the marker flag. Rejected
	 * appends still count toward the window: with 100 chars per second, appends of 60 and 60 give
	 * 60, which passes, then 120, which fails and writes the marker.
	 */
	private boolean checkLimit(long chars)
		throws IOException
	{
		if (volumeLimit == null)
			return true;
		synchronized (volumeLimit) {
			boolean vlCheck = volumeLimit.check(chars);
			if (vlCheck)
				volumeLimitReached = false;
			else {
				if (! volumeLimitReached) {
					volumeLimitReached = true;
					// The marker is written straight to inner, so it bypasses the limit and is not
					// counted.
					inner.append("*## volume limit reached\n");
				}
			}
			return vlCheck;
		}
	}
	
	@Override
	public Appendable append(CharSequence csq) throws IOException {
		if (checkLimit(csq.length()))
			inner.append(csq);
		return this;
	}

	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException {
		// Counts end minus start characters; for example, start 2 and end 5 count 3.
		if (checkLimit(end - start))
			inner.append(csq, start, end);
		return this;
	}

	@Override
	public Appendable append(char c) throws IOException {
		if (checkLimit(1))
			inner.append(c);
		return this;
	}

	@Override
	public void close() throws IOException {
		if (inner instanceof Closeable)
			((Closeable)inner).close();
	}

	@Override
	public void flush() throws IOException {
		if (inner instanceof Flushable)
			((Flushable)inner).flush();
	}

	@Override
	public void addVolumeLimit(Duration interval, long volumeLimit) {
		Objects.requireNonNull(interval);
		// The combined limit is created on the first call; each call adds one more limit that must
		// also pass.
		if (this.volumeLimit == null)
			this.volumeLimit = new VolumeLimitMulti();
		synchronized (this.volumeLimit) {
			this.volumeLimit.addLimit(new VolumeLimitSingle(interval, volumeLimit));				
		}
	}
	
	
	

}
