package com.brarenia.importer;

import com.sforce.soap.partner.Field;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FieldConverter {

	/**
	 * SimpleDateFormat is not thread-safe, so sharing this static instance assumes single-threaded
	 * conversion. The same pattern is used for date and datetime, so plain dates must also carry a
	 * time part.
	 */
	private static final SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 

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
					val = DATE_PARSER.parse(fieldValue);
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
