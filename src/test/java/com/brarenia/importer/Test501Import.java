/*
 * Runs the whole import against a live Salesforce org, with login details and the export zip path
 * read from the properties file named by the testProperties system property. Seven entities are
 * registered in order, and each is loaded from its own ApiName.csv entry in the zip.
 */
package com.brarenia.importer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class Test501Import {
	
    @Test
	public void testImport() throws FileNotFoundException, IOException {
		String propsFile = System.getProperty("testProperties");
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propsFile)) {
			props.load(in);
		}
		ImportSFDCBackup task = new ImportSFDCBackup();
		task.setUserName(props
				.getProperty("username"));
		task.setPassword(props
				.getProperty("password"));
		task.setToken(props
				.getProperty("token"));
		task.setBackupFile(props
				.getProperty("backupfile"));
		task.setRecordLogging(true);
		// With this set to false, OwnerId is removed from every parsed record before it reaches
		// the entity.
		task.setOwnerIdLoaded(false);
		// If any listed entity lacks this field as an external id, execute fails before the zip is
		// opened.
		task.setExternalIdField("Live_Id__c");
		
		Entity e = task.createEntity();
		e.setApiName("Position__c");
		FieldValue fv = e.createFieldValue();
		fv.setName("Hiring_Manager__c");
		fv.setValue("1");
		fv.setRegex(".*");
		fv = e.createFieldValue();
		fv.setName("RecordTypeId");
		fv.setValue("");
		fv.setRegex(".*");
		
		e = task.createEntity();
		e.setApiName("Candidate__c");
		e = task.createEntity();
		e.setApiName("Job_Application__c");
		e = task.createEntity();
		e.setApiName("Offer__c");
		e = task.createEntity();
		e.setApiName("Job_Posting_Site__c");
		e = task.createEntity();
		e.setApiName("Job_Posting__c");
		e = task.createEntity();
		e.setApiName("Interviewer__c");
		fv = e.createFieldValue();
		fv.setName("Employee__c");
		fv.setValue("1");
		fv.setRegex(".*");
		// Any failure comes back as a BuildException, which fails the test.
		task.execute();	
	}

}
