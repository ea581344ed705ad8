/*
 * Runs the import task end to end through a real Ant Project against a local SOAP server, then
 * checks the records that server holds and the text of the build log. setUp starts the server on a
 * free port and zips the two CSV files into a temporary backup. newTask builds a task pointed at
 * that port and backup, with a fresh log buffer. Each test adds entities, and for some filters or
 * field values, through the task's factory methods, calls run, and reads the results back by their
 * Live_Id__c external id.
 */
package com.brarenia.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sfdcstub.SalesforceStub;

/**
 * Each job of the task, run as Ant runs it against the Salesforce stand-in, which plays the org
 * in stubs/org.txt; the backup is example/backup (3 accounts, the third inactive and the second
 * a child of the first, the first with a plain date and a description over two lines; 3 contacts,
 * the third with an account that is not in the file).
 */
public class TestImportJobs {

	/**
	 * Each test gets its own temporary folder for backup.zip, deleted after it, so no test sees
	 * another test's backup.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * setUp builds a new server for every test, so each test starts from only the records in the
	 * org file, whatever earlier tests upserted.
	 */
	private SalesforceStub org;
	private ImportSFDCBackup task;
	private ByteArrayOutputStream log;
	private File backup;
	/**
	 * This is the port the server actually bound; asking for port 0 lets the system pick a free
	 * one, and newTask writes it into the server setting.
	 */
	private int port;

	@Before
	public void setUp() throws Exception {
		org = new SalesforceStub(Paths.get("stubs/org.txt"));
		port = org.start(0);
		backup = temp.newFile("backup.zip");
		// The zip holds just Account.csv and Contact.csv at its root, copied byte for byte from
		// example/backup.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
			for (String name : new String[] {"Account.csv", "Contact.csv"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(Paths.get("example/backup", name)));
			}
		}
		newTask();
	}

	/**
	 * Gives the task a new Project and logger on every call, so tests that call this twice, such
	 * as assertStops, start with no entities and an empty log. OwnerId loading is off unless a
	 * test turns it on, as readsParentsFromSfdc does.
	 */
	private void newTask() {
		Project project = new Project();
		log = new ByteArrayOutputStream();
		DefaultLogger logger = new DefaultLogger();
		// Output and error streams share one buffer, so warnings and errors appear in the returned
		// text next to the progress messages.
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		task = new ImportSFDCBackup();
		task.setProject(project);
		task.setTaskName("importsfdcbackup");
		task.setServer("localhost:" + port);
		task.setUserName("importer@example.com");
		task.setPassword("secret");
		task.setToken("TOKEN123");
		task.setExternalIdField("Live_Id__c");
		task.setBackupFile(backup.getPath());
		task.setOwnerIdLoaded(false);
	}

	@After
	public void tearDown() {
		org.stop();
	}

	/**
	 * Registers the entity with whatever task the field holds now, so any newTask call in a test
	 * must come before the entities it uses.
	 */
	private Entity entity(String apiName) {
		Entity e = task.createEntity();
		e.setApiName(apiName);
		return e;
	}

	/**
	 * Runs the task with System.err going to the build log, as Ant's launcher sets it up.
	 */
	private String run() {
		// The old stream is put back in finally, so a run that throws, as assertStops expects,
		// does not leave System.err writing to a finished project.
		PrintStream err = System.err;
		System.setErr(new PrintStream(new DemuxOutputStream(task.getProject(), true), true));
		try {
			task.perform();
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	/**
	 * Scans the stored records for the source id kept in Live_Id__c and returns null when none
	 * matches; keepsParentLinks relies on that null to show a record was not sent.
	 */
	private Map<String, Object> record(String object, String sourceId) {
		for (Map<String, Object> r : org.getRecords(object)) {
			if (sourceId.equals(r.get("Live_Id__c"))) {
				return r;
			}
		}
		return null;
	}

	@Test
	public void importsBackup() {
		entity("Account");
		String out = run();
		assertEquals(3, org.getRecords("Account").size());
		Map<String, Object> acme = record("Account", "001A0000001aAAA");
		assertEquals("Acme, Inc.", acme.get("Name"));
		assertEquals(true, acme.get("Active__c"));
		assertEquals(1250000.5, acme.get("AnnualRevenue"));
		assertEquals(120, acme.get("NumberOfEmployees"));
		assertEquals("Makes anything.\nShips, worldwide.", acme.get("Description"));
		assertEquals("Acme \"West\"", record("Account", "001A0000002bAAA").get("Name"));
		assertEquals(false, record("Account", "001A0000003cAAA").get("Active__c"));
		// Checks that the task drops a field the org's describe does not mark createable, even
		// though the value is in the backup row.
		assertFalse("not createable", acme.containsKey("CreatedDate"));
		assertTrue(out, out.contains("Account load complete. Upserted 3 (s) of 3. Successfully loaded 3"));
		assertTrue(out, out.contains("Load complete. Upserted 3 records"));
	}

	@Test
	public void keepsParentLinks() {
		entity("Account");
		entity("Contact");
		run();
		Object acmeId = record("Account", "001A0000001aAAA").get("Id");
		assertEquals(acmeId, record("Account", "001A0000002bAAA").get("ParentId"));
		assertEquals(acmeId, record("Contact", "003A0000001dAAA").get("AccountId"));
		assertEquals("parent not in the file", null, record("Contact", "003A0000003fAAA"));
		assertEquals(2, org.getRecords("Contact").size());
	}

	@Test
	public void childWhoseParentEntityIsNotListedIsLeftOut() {
		entity("Contact");
		String out = run();
		// With no Account entity listed, all three contact rows are held back, so the log counts 0
		// upserted of 3.
		assertEquals(0, org.getRecords("Contact").size());
		assertTrue(out, out.contains("Contact load complete. Upserted 0 (s) of 3"));
	}

	@Test
	public void filtersMustAllMatch() {
		Entity accounts = entity("Account");
		// Traced through the backup: the first account is active with no parent and passes both
		// filters, the second has a parent, and the third is inactive, so exactly one account is
		// loaded.
		Filter active = accounts.createFilter();
		active.setField("Active__c");
		active.setRegex("1");
		Filter noParent = accounts.createFilter();
		noParent.setField("ParentId");
		noParent.setIsNull(true);
		run();
		assertEquals(1, org.getRecords("Account").size());
		assertEquals("Acme, Inc.", org.getRecords("Account").get(0).get("Name"));
	}

	@Test
	public void overridesFieldValues() {
		entity("Account");
		Entity contacts = entity("Contact");
		FieldValue email = contacts.createFieldValue();
		email.setName("Email");
		// The regex must match the whole address, so only e-mails ending in @acme.example are
		// replaced, and the third contact's address stays as it was.
		email.setRegex(".*@acme\\.example");
		email.setValue("masked@example.com");
		// an overridden lookup skips the parent checks: the contact whose account is not in the
		// file is sent, linked to the account given here
		FieldValue account = contacts.createFieldValue();
		account.setName("AccountId");
		account.setRegex("001A0000009zAAA");
		account.setValue("001A0000001aAAA");
		run();
		assertEquals("masked@example.com", record("Contact", "003A0000002eAAA").get("Email"));
		assertEquals("jane@gone.example", record("Contact", "003A0000003fAAA").get("Email"));
		assertEquals(record("Account", "001A0000001aAAA").get("Id"), record("Contact", "003A0000003fAAA").get("AccountId"));
	}

	@Test
	public void limitsAndSkips() {
		// The limit stops reading accounts after 2 of the 3 rows, while the skip passes over the
		// first 2 contact rows and leaves one.
		entity("Account").setLimit(2);
		entity("Contact").setSkip(2);
		String out = run();
		assertEquals(2, org.getRecords("Account").size());
		assertTrue(out, out.contains("Account load complete. Upserted 2 (s) of 3"));
		assertEquals(1, org.getRecords("Contact").size());
		assertEquals("O'Neil, \"Jr\"", org.getRecords("Contact").get(0).get("LastName"));
	}

	@Test
	public void readsParentsFromSfdc() {
		// With OwnerId loaded, each account's owner has to resolve to a User, so User records are
		// read from the org, not from the backup. The stored OwnerId is then the org's id for that
		// user.
		task.setOwnerIdLoaded(true);
		entity("User").setReadFromSFDC(true);
		entity("Account");
		String out = run();
		assertTrue(out, out.contains("Loaded 3 User(s) from SFDC"));
		assertEquals(3, org.getRecords("Account").size());
		assertEquals("005000000000002AAA", record("Account", "001A0000002bAAA").get("OwnerId"));
	}

	@Test
	public void testModeUpsertsNothing() {
		// Test mode still walks all three rows, so the log counts 3, but nothing reaches the org.
		task.setTestMode(true);
		entity("Account");
		String out = run();
		assertEquals(0, org.getRecords("Account").size());
		assertTrue(out, out.contains("Upserted 3 (s) of 3. Successfully loaded 0"));
	}

	@Test
	public void ownerIdAndRecordLoggingOptions() {
		entity("Account");
		assertFalse(run().contains("including Account rec#1"));
		assertFalse("OwnerId dropped", record("Account", "001A0000001aAAA").containsKey("OwnerId"));
		// A second task with a fresh log shows the effect of the option on its own; Account must
		// be added again because newTask replaced the task.
		newTask();
		task.setRecordLogging(true);
		entity("Account");
		assertTrue(log.toString(), run().contains("including Account rec#1 : 001A0000001aAAA"));
	}

	@Test
	public void upsertsInBatchesOfBatchSize() {
		// Three accounts in batches of two give one call carrying 2 records and a second carrying
		// the remaining 1.
		task.setBatchSize(2);
		entity("Account");
		String out = run();
		assertTrue(out, out.contains("Upsert succeeded for 2 of 2 Account(s)"));
		assertTrue(out, out.contains("Upsert succeeded for 1 of 1 Account(s)"));
	}

	/**
	 * newTask runs before the settings, so a lambda that calls task acts on the new task. The
	 * message may appear only in the log or only in the exception, so both are searched, and the
	 * org must hold no accounts afterwards.
	 */
	private void assertStops(String message, Consumer<Entity> settings) {
		newTask();
		settings.accept(entity("Account"));
		try {
			run();
			fail("the build went on");
		} catch (BuildException e) {
			assertTrue(log.toString() + e, (log.toString() + e).contains(message));
		}
		assertEquals(0, org.getRecords("Account").size());
	}

	@Test
	public void refusalsStopTheImport() {
		assertStops("Invalid username, password, security token", e -> task.setToken("WRONG"));
		// The org describes Note without Live_Id__c, and the task must stop on that before it
		// upserts any account.
		assertStops("External Id field Live_Id__c not present for Note", e -> entity("Note"));
		assertStops("File does not exist : missing.zip", e -> task.setBackupFile("missing.zip"));
	}

	@Test
	public void misconfiguredFiltersAndFieldValuesStopTheImport() {
		// Each lambda breaks one setup rule for a filter or field value, and each must stop the
		// build before anything is loaded.
		assertStops("All filter elements must have a field", e -> e.createFilter().setRegex("1"));
		assertStops("All filter elements must have a regex or isnull attribute", e -> e.createFilter().setField("Name"));
		assertStops("Cannot use isNull and regex in the same filter", e -> {
			Filter f = e.createFilter();
			f.setField("ParentId");
			f.setRegex(".*");
			f.setIsNull(true);
		});
		assertStops("All fieldValue elements must have a regex", e -> {
			FieldValue v = e.createFieldValue();
			v.setName("Name");
			v.setValue("x");
		});
		assertStops("All fieldValue elements must have a value", e -> {
			FieldValue v = e.createFieldValue();
			v.setName("Name");
			v.setRegex(".*");
		});
	}
}
