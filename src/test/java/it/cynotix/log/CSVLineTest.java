/*
 * Checks that CSVLine joins fields with commas, quotes only fields holding a comma, quote or line
 * break, doubles inner quotes and leaves empty and null fields bare.
 */
package it.cynotix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CSVLineTest {

	@Test
	void buildsQuotedAndEscapedFieldsAndKeepsEmptyOnes() {
		CSVLine line = CSVLine.create(16);
		line.addFieldCheck("");
		line.addFieldCheck("b");
		line.addFieldAsIs(null);
		line.addFieldCheck("x,y");
		line.addFieldCheck("q\"r");
		line.addFieldCheck("l1\nl2");
		line.addFieldAsIs("3.5");
		assertEquals(",b,,\"x,y\",\"q\"\"r\",\"l1\nl2\",3.5", line.string());

		line.clear();
		line.addFieldAsIs(null);
		// After clear no leading comma is kept, and a lone quote becomes four marks: two enclosing
		// it and two for the doubled one.
		line.addFieldCheck("\"");
		assertEquals(",\"\"\"\"", line.string());
		line.addFieldCheck("c\rd");
		assertEquals(",\"\"\"\",\"c\rd\"", line.string());
	}
}
