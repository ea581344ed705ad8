package com.brarenia.importer;

import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FieldConverter {

	/**
	 * SimpleDateFormat is not thread-safe, so sharing these static instances assumes single-threaded
	 * conversion. A date field is read by its day alone, so its value may carry a time part or not.
	 */
	private static final SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	private static final SimpleDateFormat DAY_PARSER = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * A null fieldValue throws NullPointerException on every path except the default string case.
	 */
	protected static Object translate(String fieldAPIName, String fieldValue, Field field) {
		
		//translate field data types for sfdc
		Object val = null;
		
		if (field.getType() == null){
			val = fieldValue.toString();
		}
		else {
			switch (field.getType()){
			//convert boolean field to a boolean true/false
			case _boolean: val = "1".equals(fieldValue.toLowerCase()); break; 
			
			//convert currency and double
			case currency: 
			case _double: val = Double.parseDouble(fieldValue); break; 
			
			//convert date/datetime
			case date: 
			case datetime: 
				try {
					val = (field.getType() == FieldType.date ? DAY_PARSER : DATE_PARSER).parse(fieldValue);
				} catch (ParseException e) {
					// A malformed date aborts the import as an unchecked exception.
					throw new RuntimeException(e);
				}
				break;
			
			//convert number to integer
			case _int: val = new Integer(fieldValue); break; 
			
				
			//default is string
			default: val = fieldValue;			
			}
		}
		
		return val;
		
	}

}
