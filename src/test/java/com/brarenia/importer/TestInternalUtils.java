/*
 * Checks the helpers that need no connection: regex filtering of a date string, the comma escaping
 * and quote cleanup that the task applies to each CSV cell, and conversion of a datetime field.
 */
package com.brarenia.importer;

import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestInternalUtils extends TestCase {
	/**
	 * Demonstrate matching date values
	 */
	public void testRegexDates() {
		Map<String,String> values = new HashMap<String,String>();
		values.put("CreatedDate", "2009-04-24 01:33:46");
		Filter f = new Filter();
		f.setField("CreatedDate");
		f.setRegex("2009-04.*");
		assertTrue("date value does not match", f.isMatch(values));
		
		values.put("CreatedDate", "2009-03-24 01:33:46");
		assertFalse("date value does not match", f.isMatch(values));
	}
	
	public void testEscaping() {
		ImportSFDCBackup task = new ImportSFDCBackup();
		// Both commas here fall outside quotes, so no placeholder is inserted.
		String line = "\"one\",\"two\"";
		String result = task.escapeEnclosedCommas(line);
		assertFalse(result.contains(ImportSFDCBackup.ESCAPED_COMMA));
		line = "\"one,one\",\"two\"";
		result = task.escapeEnclosedCommas(line);
		assertTrue(result.contains(ImportSFDCBackup.ESCAPED_COMMA));
	}

	public void testQuoteStripping() {
		ImportSFDCBackup task = new ImportSFDCBackup();
		// stripQuotes removes only the first and last characters, so the inner quote survives.
		String value = "\"xxx\"xxx\"";
		String result = task.stripQuotes(value);
		Assert.assertEquals("xxx\"xxx", result);
		// Each doubled quote flips the inside flag twice, so only the comma after the first "one"
		// is escaped, and the split gives the cell "one###COMMA###""one""one". Unescaping,
		// stripping and squashing then yield one,"one"one.
		String line = "\"one,\"\"one\"\"one\",\"two\"";
		String[] cells = task.escapeEnclosedCommas(line).split(",");
		String str = task.unescapeCommas(cells[0]);
		str = task.stripQuotes(str);
		str = task.squashInnerQuotes(str);
		assertEquals("one,\"one\"one", str);
	}

	/**
	 * A datetime keeps its time part; the other types are checked end to end in TestImportJobs.
	 */
	public void testFieldConversion() throws Exception {
		Field field = new Field();
		field.setType(FieldType.datetime);
		// The expected value parses the same text with a pattern that includes hours to seconds,
		// so the assertion holds only if the time is kept.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-06-15 13:45:00"),
				FieldConverter.translate("LastAudit__c", "2010-06-15 13:45:00", field));
	}
}
