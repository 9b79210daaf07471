package it.cynotix.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one CSV record field by field. A separator is appended before every field but the first
 * of the record, even when earlier fields are empty.
 */
public class CSVLine {
	private final static char SEPARATOR = ',';
	private final static char QUOTE = '"';
	
	private final static String DQUOTE_ESC     = Pattern.quote(String.valueOf(QUOTE));
	/**
	 * quoteReplacement keeps replaceAll from reading the replacement as group references, so each
	 * quote becomes exactly two quote characters.
	 */
	private final static String TWO_DQUOTE_ESC = Matcher.quoteReplacement("\"\"");
	private final static Pattern DQUOTE_PATTERN = Pattern.compile(DQUOTE_ESC);
	
	private StringBuilder line;
	// whether the record already holds a field, empty ones included
	private boolean hasField = false;
	private CSVLine() {}
	
	public static CSVLine create(int bufLen) {
		CSVLine res = new CSVLine();
		res.line = new StringBuilder(bufLen);
		return res;
	}
	
	private void addField(String escaped) {
		if (hasField)
			line.append(SEPARATOR);
		hasField = true;
		line.append(escaped);		
	}

	private void addFieldQuote(String escaped) {
		addField(QUOTE + escaped + QUOTE);
	}

	/**
	 * Aggiunge un campo utilizzando direttamente il contenuto che non viene "toccato".
	 * può essere per esempio usato per valori numerici già in formato stringa
	 * @param escaped
	 */
	public void addFieldAsIs(String escaped) {
		// A null value is written as an empty field.
		if (escaped == null)
			escaped = "";
		addField(escaped);
	}
	
	/**
	 * Verifica se il campo ha bisogno di essere quotato e nel caso aggiunge anche le quote
	 * @param f
	 */
	public void addFieldCheck(String f) {
		if (f == null)
			f = "";

		// A comma, a line break or a double quote triggers quoting. Each quote is doubled and the
		// field is then wrapped, so a"b becomes "a""b".
		boolean needQuote = f.indexOf(SEPARATOR) >= 0 || f.indexOf('\n') >= 0 || f.indexOf('\r') >= 0;
		boolean needEsc   = f.indexOf(QUOTE)     >= 0;
		if (needEsc)
			f = escapeCsv(f);
		
		if (needEsc || needQuote)
			addFieldQuote(f);
		else
			addField(f);
	}

	public void clear() {
		// The old capacity is kept, so a reused line does not grow its buffer again.
		line = new StringBuilder(line.capacity());
		hasField = false;
	}
	
	private String escapeCsv(String f) {
		return DQUOTE_PATTERN.matcher(f).replaceAll(TWO_DQUOTE_ESC);
	}
	
	public String string() {
		return line.toString();
	}
}
