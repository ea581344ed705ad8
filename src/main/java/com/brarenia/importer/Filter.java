/*
 * Tests one field of a record map, either for a missing value or for a full regex match; the
 * pattern is compiled on the first regex test and reused after that.
 */
package com.brarenia.importer;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;

public class Filter {
	
	private String field;
	private String regex;
	private boolean isNull = false;
	private Pattern pattern;
	
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	public void setIsNull(boolean value){
		isNull = value;
	}
	
	public boolean isNull(){
		return isNull;
	}

	/**
	 * A null-test filter that also has a regex throws instead of testing.
	 */
	public boolean isMatch(Map<String, String> record) {
		if (isNull){
			if (regex != null){
				throw new BuildException("Cannot use isNull and regex in the same filter");
			}
			return record.get(field) == null;
		}
		else {
			if (pattern == null){
				pattern = Pattern.compile(regex);
			}
			if (record.get(field) == null)
			{
				//only perform match if we have a value, otherwise automatic false
				return false;
			}
			// matches() needs the whole value to fit, so regex "A" fails on "AB".
			return pattern.matcher(record.get(field)).matches();
		}
	}

}
