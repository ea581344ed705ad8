/*
 * Runs a live import of Lead records from a zip whose values contain quotes and booleans, using
 * the same properties file as the other live test.
 */
package com.brarenia.importer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class TestLeadImport {
	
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
				.getProperty("backupfile-leads-withquotesandboolean"));
		task.setRecordLogging(true);
		task.setOwnerIdLoaded(false);
		task.setExternalIdField("Live_Id__c");
		
		Entity e = task.createEntity();
		e.setApiName("Lead");
		// A limit of 1 stops loading after the first upserted record, but every line is still read
		// and counted.
		e.setLimit(1);
		task.execute();	
	}

}
