/*
 * Turns a LogRecord into plain text, through the shared instance returned by get(). The output
 * starts with a header line beginning with ###, holding the date, the level, the logger name and
 * every single-line value, separated by ';'. Each value that contains a line break follows on its
 * own lines, each prefixed with '#'. Each throwable in the cause chain then follows with its stack
 * trace.
 */
package it.cynotix.log;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;

public class FormatterPlain 
	extends FormatterCommon
	implements LogFormatter 
{
	private final static char SEPARATOR = ';';
	
	private FormatterPlain() {}

	private final static FormatterPlain sigleton = new FormatterPlain();
	
	public static FormatterPlain get() { return sigleton; }
	
	@Override
	public String format(LogRecord logRec) {
        LocalDateTime ldt = LocalDateTime.ofInstant(logRec.getInstant(), ZoneId.systemDefault());
        // This is only the starting capacity: 2048 when a throwable is attached, because stack
        // traces make the text much longer, and 512 otherwise.
        StringBuilder sb = new StringBuilder(logRec.getThrown() == null ? 512 : 2048);
        sb.append("###");
        sb.append(ldt.format(DTF_LOGDATE));
        sb.append(SEPARATOR);
        sb.append(logRec.getLevel().getName());
        sb.append(SEPARATOR);
        sb.append(logRec.getLoggerName());
        // The message and the parameters are split by whether they contain '\n'. Those without one
        // stay on the header line; the others are written after it, so the header stays a single
        // line.
        List<String> params = new ArrayList<String>(8);
        List<String> multiLines = new ArrayList<>(4);
        // The raw message is used as it is, with no placeholder substitution; its parameters
        // become separate fields instead.
        if (logRec.getMessage() != null) {
        	if (logRec.getMessage().indexOf('\n') < 0)
        		params.add(logRec.getMessage());
        	else
        		multiLines.add(logRec.getMessage());
        }
        if (logRec.getParameters() != null) {
        	for (Object o : logRec.getParameters()) {
        		// String.valueOf turns a null parameter into the field "null".
        		String s = String.valueOf(o);
        		if (s.indexOf('\n') < 0)
        			params.add(s);
        		else
        			multiLines.add(s);
        	}
        }
        
        
        for (String s : params) {
        	sb.append(SEPARATOR);
        	sb.append(s);
        }
        sb.append("\n");
        for (String ml : multiLines) {
        	// The extra '#' goes only before the first piece of each value, so that piece starts
        	// with "##  " and the following pieces start with "#  ".
        	sb.append('#');
        	for (String s : ml.split(NLREGEX)) {
        		sb.append("#  ");
        		sb.append(s);
        		sb.append('\n');
        	}
        }
        Throwable e = logRec.getThrown();
        if (e != null) {
        	int count = 0;
        	// Walks the getCause chain; count above zero marks each cause after the first
        	// throwable.
        	while (e != null) {
        		sb.append("##  ");
        		if (count > 0)
        			sb.append("Coused by ");
        		sb.append(e.getClass().getSimpleName());
        		sb.append(": ");
        		sb.append(e.getMessage());
        		sb.append('\n');
           		for (StackTraceElement ste : e.getStackTrace()) {
           			sb.append("#        ");
        			sb.append(ste.toString());
					sb.append('\n');
				}
        		e = e.getCause();
        		count++;
        	}
        }
        
        return sb.toString();
	}

}
