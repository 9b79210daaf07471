package it.cynotix.log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Un OutputStream su FileSystem con tutta una serie di limiti (volume, tempo) per il ripristino 
 * dell'OutputStream per consentire l'archiviazione dei file precedenti.
 * Le scritture sono sincronizzate, quindi è nella responsabilità di chi la utilizza
 * la gestione della contesa.
 * 
 * Viene utilizzato un buffer in memoria di dimensione configurabile per scrivere nel file nel modo più
 * efficace possibile.
 * Se la dimensione è configurata come 0 non si utilizza il buffer ma tutte le write provocano
 * un'effettiva emissione su FileSystem.
 * 
 * I vari limiti (volume, tempo) sono a soglia, cioè vengono controllati solo prima della scrittura 
 * sul file e verificano se il limite è già stato superato. Per questo il file successivo potrà avere
 * un po' di temporal drift o un po' più di volume.
 * 
 * writeLine aggiunge automaticamente il newline.
 * 
 * È possibile impostare un timer che provoca il flush ogni FlushDelay. Il minimo
 * è 2 secondi.
 * 
 *
 */
public class RotatingFileOutputStream
	implements Flushable, Closeable, AutoCloseable, Appendable
	
{
	/**
	 * These minimums are enforced only by the Conf setters.
	 */
	private final static long     MINIMUM_SIZE_LIMIT   = 10_000; 
	private final static Duration MINIMUM_TIME_LIMIT   = Duration.ofMinutes(10);
	private final static Duration MINIMUM_AUTO_FLUSH   = Duration.ofSeconds(2);
	
	private final static char NAME_DATE_DELIMITER = '_';
	
	private Conf conf;
	
	private OutputStream out = null;
	private long outLen = 0;
	private LocalDateTime outDate = null;
	
	private long lastFlush = System.currentTimeMillis();
	
	private Flusher flusher = null;

	private ByteArrayOutputStream buffer;
	
	/**
	 * Opens or reuses the file immediately, and wraps an IOException with the conf text. The
	 * flusher runs as a daemon so it does not keep the JVM alive.
	 */
	private RotatingFileOutputStream(Conf conf) {
		this.conf = conf;
		try {
			buffer = new ByteArrayOutputStream(conf.bufferSize());
			init();
		} catch (IOException e) {
			throw new RuntimeException(conf.toString(), e);
		}
		
		if (conf.autoFlushDelay() != null) {
			flusher = new Flusher(conf.autoFlushDelay().toMillis());
			flusher.setDaemon(true);
			flusher.start();
		}
	}


	/**
	 * The suffix is four year digits and two each for month and day, then '-', then two each for
	 * hour and minute. That is 13 characters for four-digit years.
	 */
	private static final DateTimeFormatter DTF =
			new DateTimeFormatterBuilder()
				.appendValue(ChronoField.YEAR, 4)
				.appendValue(ChronoField.MONTH_OF_YEAR, 2)
				.appendValue(ChronoField.DAY_OF_MONTH, 2)
				.appendLiteral('-')
				.appendValue(ChronoField.HOUR_OF_DAY, 2)
				.appendValue(ChronoField.MINUTE_OF_HOUR, 2)
				.toFormatter();
	/**
	 * Used to cut the timestamp off the end of an existing file name.
	 */
	private static final int DTF_LEN = LocalDateTime.now().format(DTF).length();

	/**
	 * Files opened within the same minute get the same name. Opening in append mode then continues
	 * that file.
	 */
	private String generateFileName(LocalDateTime now) { return conf.baseFileName() + NAME_DATE_DELIMITER + now.format(DTF); }

	
	private void init() throws IOException {
		Path path = initPath();
		// The newest matching file is reused if it is within the limits. Otherwise a new file is
		// started.
		if (path == null || ! openExistingFile(path))
			reopen();
		return;
	}



	private Path newPath(LocalDateTime now) { return Path.of(conf.dir().toString(), generateFileName(now)); }


	private Path initPath() throws IOException {
		// A file matches when its name up to the last '_' equals baseFileName. Because the suffix
		// is zero-padded, the greatest name is the newest. The directory must already exist.
		try (Stream<Path> files = Files.list(conf.dir())) {
			return files
				.filter(p -> {
					String fn = p.getFileName().toString();
					int pos = fn.lastIndexOf(NAME_DATE_DELIMITER);
					if (pos > 0 && conf.baseFileName().equals(fn.substring(0, pos)))
						return true;
					return false;
				})
				.max((p1,p2) -> p1.getFileName().toString().compareTo(p2.getFileName().toString()))
				.orElse(null)
			;
		}
	}


	private void openFile(Path path) {
    	try {
			out = new FileOutputStream(path.toFile(), true);
		} catch (IOException e) {
			throw new RuntimeException(path.toString(), e);
		}		
	}


	/**
	 * provare a riutilizzare un file preesistente ma solo se non è stato superato pure il limite di tempo
	 * @param path
	 * @return
	 */
	private boolean openExistingFile(Path path) {
		// The existing size seeds outLen, so earlier content counts toward sizeLimit.
		outLen = path.toFile().length();
		if (outLen > conf.sizeLimit())
			return false;
		String fileName = path.getFileName().toString();
		try {
			// If the name tail does not parse as a timestamp, the file is never reused.
			outDate = LocalDateTime.from(DTF.parse(fileName.substring(fileName.length() - DTF_LEN)));
		} catch (Exception e) { outDate = null; }
		if (outDate == null || (outDate.plus(conf.timeLimit()).isBefore(LocalDateTime.now())))
			return false;
		openFile(path);
		return true;
	}

	
    private synchronized void reopen() {
    	outDate = LocalDateTime.now();
    	Path path = newPath(LocalDateTime.now());
    	try {
    		outClose();
    		openFile(path);
    		outLen = 0;
    	} catch (IOException e) {
    		throw new RuntimeException(path.toString(), e);
    	}
    }

    
	/**
	 * Limits are checked only when data is about to reach the file. A file can therefore end past
	 * sizeLimit by one buffer plus the current write, or past timeLimit until the next write.
	 */
	private void check() {
		if (
				  outDate.plus(conf.timeLimit()).isBefore(LocalDateTime.now())
			|| outLen > conf.sizeLimit()
		)
			reopen();
	}
    
  
	/**
	 * The newline is added here. The text is encoded as UTF-8, so sizes and limits count bytes,
	 * not characters.
	 */
	public void writeLine(String line) throws IOException { writeInner((line+"\n").getBytes(StandardCharsets.UTF_8)); }

	//TODO pensare a quali checked exception gestire o wrappare
	private synchronized void writeInner(byte[] buf) throws IOException {
		// outLen includes this write before check() runs, so the rotation decision already counts
		// it.
		outLen += buf.length;
		// Example with a 131072-byte buffer: buffered 131000 plus 100 new bytes exceeds it, so
		// both go to the file and are flushed. With bufferSize 0, every non-empty write takes this
		// path.
		if (buf.length + buffer.size() > conf.bufferSize()) {
			check();
			// Buffered bytes are written before buf to keep the output in order.
			buffer.writeTo(out);
			buffer.reset();
			out.write(buf);
			out.flush();
			lastFlush = System.currentTimeMillis();
		}
		else
			buffer.write(buf);
	}


	@Override
	public synchronized void flush() throws IOException {
		// With an empty buffer, only lastFlush is updated and the file is not flushed.
		if (buffer.size() > 0) {
			check();
			buffer.writeTo(out);
			buffer.reset();
			out.flush();
		}
		lastFlush = System.currentTimeMillis();
	}

	
	
	private void outClose() throws IOException {
		if (out != null) {
			out.flush();
			out.close();
		}
	}


	@Override
	public synchronized void close() throws IOException {
		// Stops the flusher loop, writes what is still buffered, then closes the file. The buffer
		// is nulled, so the instance is unusable after close.
		if (flusher != null)
			flusher.close();
		flush();
		outClose();
		buffer.close();
		buffer = null;
	}
	

	public static Conf conf(Path dir, String baseFileName) {
		Conf c = new Conf();
		c.dir = dir;
		c.baseFileName = baseFileName;
		return c;
	}
	
	/**
	 * Defaults are 1 GiB (2^30 bytes) size, 7 days, a 131072-byte (2^17) buffer, and no
	 * auto-flush.
	 */
	public static final class Conf {
		private Path dir;
		private String baseFileName;
		private long sizeLimit = 1_073_741_824L;
		private Duration timeLimit = Duration.ofDays(7);
		private Duration autoFlushDelay = null;
		private int bufferSize = 131072;
		private Conf() {}
		public Path dir() { return dir; }
		public String baseFileName() { return baseFileName; }
		public long sizeLimit() { return sizeLimit; }
		public Conf withSizeLimit(long sizeLimit) {
			if (sizeLimit < RotatingFileOutputStream.MINIMUM_SIZE_LIMIT)
				throw new IllegalArgumentException("sizeLimit too small, minimum " + RotatingFileOutputStream.MINIMUM_SIZE_LIMIT);
			this.sizeLimit = sizeLimit;
			return this;
		}
		public Duration timeLimit() { return timeLimit; }
		public Duration autoFlushDelay() { return autoFlushDelay; }
		public Conf withTimeLimit(Duration timeLimit) {
			if (timeLimit.compareTo(MINIMUM_TIME_LIMIT) < 0)
				throw new IllegalArgumentException("timeLimit too small, minimum " + RotatingFileOutputStream.MINIMUM_TIME_LIMIT);
			this.timeLimit = timeLimit;
			return this;
		}
		public Conf withAutoFlush(Duration autoFlushDelay) {
			if (autoFlushDelay.compareTo(MINIMUM_AUTO_FLUSH) < 0)
				throw new IllegalArgumentException("autoFlushDelay too small, minimum " + RotatingFileOutputStream.MINIMUM_AUTO_FLUSH);
			this.autoFlushDelay = autoFlushDelay;
			return this;
		}
		public int bufferSize() { return bufferSize; }
		/** se 0 disabilita del tutto il buffer */
		public Conf withBufferSize(int bufferSize) { this.bufferSize = bufferSize; return this; }
		public RotatingFileOutputStream build() { return new RotatingFileOutputStream(this); }
	}



	public void debugDump(Consumer<String> lines) {
		lines.accept("outDate=" + outDate);
		lines.accept("outLen=" + outLen);
	}


	@Override
	public Appendable append(CharSequence csq) throws IOException {
		writeInner(csq.toString().getBytes(StandardCharsets.UTF_8));
		return this;
	}


	@Override
	public Appendable append(CharSequence csq, int start, int end) throws IOException { return append(csq.subSequence(start, end)); }

	@Override
	public Appendable append(char c) throws IOException { return append(String.valueOf(c)); }


	/**
	 * The read is synchronized so the flusher thread sees flushes done by writers.
	 */
	public synchronized long lastFlush() { return lastFlush; }



	
	
	/**
	 * Flushes once delayMilli has passed since the last flush by any path, then sleeps until the
	 * next due time. For example, a 2000 ms delay with the last flush 500 ms ago sleeps 1500 ms.
	 * An IOException ends the thread.
	 */
	private class Flusher extends Thread {
		private volatile boolean mustrun = true;
		private long delayMilli;
        private Flusher(long delayMilli) { this.delayMilli = delayMilli; }
        public void close() { mustrun = false; }
		@Override public void run() {
			while (mustrun) {
				long now = System.currentTimeMillis();
				long lastFlush = RotatingFileOutputStream.this.lastFlush();
				if (now - lastFlush >= delayMilli) {
					try { synchronized (RotatingFileOutputStream.this) { if (mustrun) RotatingFileOutputStream.this.flush(); } } catch (IOException e) { throw new RuntimeException(e); }
				}
				try {
					long sleepTime = delayMilli + lastFlush - now;
					if (sleepTime > 0)
						sleep(sleepTime);
				} catch (InterruptedException e) {/*silent*/}
			}
		}
    };
    
}
