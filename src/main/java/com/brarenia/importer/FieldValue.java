package com.brarenia.importer;

import java.util.regex.Pattern;

public class FieldValue {
	
	Entity entity;
	private String name;
	private String value;
	private String regex;
	private Pattern pattern;
	
	public String getName() {
		return name;
	}

	/**
	 * Registers this field value with its entity under the given field name.
	 */
	public void setName(String name) {
		this.name = name;
		// The entity must already be set, or this put fails with a NullPointerException.
		entity._fieldValuesByField.put(name, this);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * The regex must match the whole value.
	 */
	public boolean isMatch(String value) {
		// Compiled once on first use; a regex set later is not picked up.
		if (pattern == null){
			pattern = Pattern.compile(regex);
		}
		return pattern.matcher(value).matches();
	}

}
