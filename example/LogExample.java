import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.Logger;

import it.cynotix.log.FormatterPlain;
import it.cynotix.log.LogHandler;
import it.cynotix.log.LogWriterAppendable;
import it.cynotix.log.RotatingFileOutputStream;

/**
 * Logs each line of standard input as an INFO record to a rotating file in the directory given.
 * Run after the build: java -cp target/classes example/LogExample.java DIR
 */
public class LogExample {
	public static void main(String[] args) throws Exception {
		Path dir = Path.of(args[0]);
		Files.createDirectories(dir);
		LogWriterAppendable writer = new LogWriterAppendable(RotatingFileOutputStream.conf(dir, "example").build());
		// at most 1 MB of log text a minute
		writer.addVolumeLimit(Duration.ofMinutes(1), 1_000_000);
		LogHandler handler = new LogHandler(writer, FormatterPlain.get());
		Logger logger = Logger.getLogger("example");
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine())
			logger.info(line);
		handler.close();
	}
}
