package com.brarenia.importer;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.fault.InvalidFieldFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task to load data from a Salesforce data export zip file
 * into Salesforce by upserting on an external id field.
 */
public class ImportSFDCBackup extends Task {
	
	/**
	 * placeholder for commas that are enclosed in quotes
	 */
	public static final String ESCAPED_COMMA = "###COMMA###";
	
	private String userName;
	private String password;
	private String token;
	private String server = "www.salesforce.com";
	private String backupFile;
	private String externalIdField;
	private boolean isTestMode = false;
	private boolean isOwnerIdLoaded = true;
	private int batchSize = 200;
	private boolean isLoggingRequested = false;
	private PartnerConnection sfdcConnection;
	
	private List<Entity> entityList = new ArrayList<Entity>();
	private Map<String,List<String>> fieldListsByEntity = new HashMap<String, List<String>>();
	private Map<String,Set<String>> recordIdsLoadedByEntity = 
		new HashMap<String, Set<String>>();
	protected Map<String,DescribeSObjectResult> describesByEntity = 
		new HashMap<String, DescribeSObjectResult>();
	
	/**
	 * Entities are processed in the order they were declared, and each is fully upserted before
	 * the next starts, so list parents before the children that refer to them.
	 */
	public void execute() throws BuildException {
		try {
			// load tasks into entities and then convert to a map
			for (Entity e : entityList) {
				e.loadTask(this);
			}
			Map<String,Entity> entitiesByName = new HashMap<String,Entity>();
			for (Entity e : entityList) {
				entitiesByName.put(e.getApiName(), e);
			}
			sfdcConnection = this.getConnection();
			ArrayList<String> entityNames = new ArrayList<String>();
			for (Entity e : entityList){
				entityNames.add(e.getApiName());
			}
			// describe all entities involved to check
			// that the external id field exists
			log("Describing entities...", Project.MSG_INFO);
			DescribeSObjectResult[] describes = sfdcConnection
					.describeSObjects(
							entityNames.toArray(new String[entityNames.size()]));
			// The lookup below assumes describeSObjects returns results in the same order as the
			// names sent, since index i is used for both arrays.
			for (int i=0; i < describes.length; i++) {
				// retain for later use
				describesByEntity.put(describes[i].getName(), describes[i]);
				Field[] sfdcFields = describes[i].getFields();
				Map<String,Field> fieldMap = new HashMap<String,Field>();
				Entity e = entitiesByName.get(entityNames.get(i));
				// The field map is passed in while still empty and is only filled by the loop
				// below, so metadata loading must not read from it yet.
				e.loadMetaData(this.sfdcConnection, fieldMap, recordIdsLoadedByEntity);
				boolean isExtIdPresent = false;
				for (Field f : sfdcFields) {
					// store fields for later use with entity loading
					fieldMap.put(f.getName(), f);
					// check for the configured external id field
					if (f.getExternalId() 
							&& f.getName().equals(this.externalIdField)) {
						isExtIdPresent = true;
					}
				}
				if (!isExtIdPresent) {
					throw new BuildException(
							"External Id field " +externalIdField
								+ " not present for " + describes[i].getName());
				}
			}
			File f = new File(backupFile);
			if (!f.exists()) {
				throw new BuildException(
						"File does not exist : " + backupFile);
			}
			ZipFile zipIn = new ZipFile(f);
			long timer = System.currentTimeMillis(); 
			int totalUpserted = 0;
			// Ids gathered for earlier entities stay in recordIdsLoadedByEntity, so later entities
			// can check references against what was already loaded.
			for (Entity e : entityList) {
				// log to user
				if (e.isReadFromSFDC() ) {
					log("Loading entity " + e.getApiName() 
							+ " from SFDC instead of export file", 
							Project.MSG_INFO);
					// This pages through every record with queryMore, so all ids are held in
					// memory at once.
					String query = "select Id from " + e.getApiName();
					Set<String> ids = new HashSet<String>();
					this.recordIdsLoadedByEntity.put(e.getApiName(), ids);
					QueryResult qr = this.sfdcConnection.query(query);
					for (SObject obj : qr.getRecords()) {
						ids.add(obj.getId());
					}
					while (!qr.isDone()) {
						qr = sfdcConnection.queryMore(qr.getQueryLocator());
						for (SObject obj : qr.getRecords()) {
							ids.add(obj.getId());
						}	
					}
					log("Loaded " + ids.size() + " " + e.getApiName() 
							+ "(s) from SFDC",
							Project.MSG_INFO);
					
				} else {
					String msg = "Processing entity : "+e.getApiName()
							+ ". Max record count = " + e.getLimit()
							+ ".";
					String fs = e.getFilterString();
					if (!"".equals(fs)) {
						msg += " Filters are " + fs;
					}
					log(msg, Project.MSG_INFO);
					ZipEntry entry = zipIn.getEntry(e.getApiName()+".csv");
					InputStream in = zipIn.getInputStream(entry);
					LineNumberReader reader 
						= new LineNumberReader(new InputStreamReader(in));
					
					// remember which records were loaded for this object
					Set<String> ids = new HashSet<String>();
					this.recordIdsLoadedByEntity.put(e.getApiName(), ids);
					// The header goes through the same escaping and quote stripping as the data
					// rows, because the export quotes every cell, including header names.
					String headerLine = reader.readLine();
					headerLine = escapeEnclosedCommas(headerLine);
					String[] fields = headerLine.split(",");
					List<String> fieldsList = new ArrayList<String>();
					for (String field : fields) {
						
						fieldsList.add(unescapeCommas(stripQuotes(field)));
					}
					fieldListsByEntity.put(e.getApiName(), fieldsList);
                    int recordCount = 0;
                    int recordsLoaded = 0;
                    int successfulMatches = 0;
					String rec = reader.readLine();
					String nextLine;
					while (rec != null) {
						// a quoted value may hold line breaks, so lines are joined until its quotes close
						while ((rec.length() - rec.replace("\"", "").length()) % 2 == 1
								&& (nextLine = reader.readLine()) != null) {
							rec += "\n" + nextLine;
						}
						recordCount++;
						// Once the limit is reached, the remaining lines are still read and
						// counted so that recordCount reports the full file size, but they are no
						// longer parsed.
						if (recordsLoaded < e.getLimit()) {
						    final String LOGGING_FIELD = "Id";
							Map<String,String> values 
								= new HashMap<String, String>();
							rec = escapeEnclosedCommas(rec);
							// Commas inside quotes were swapped for the placeholder first, so this
							// split yields one cell per field.
							String[] recCells = rec.split(",");
							assert recCells.length == fieldsList.size();
							for (int i=0; i < fieldsList.size(); i++) {
									String fieldName = fieldsList.get(i);
									String value = unescapeCommas(recCells[i]);
									value = stripQuotes(value);
									value = squashInnerQuotes(value);
									// skip empty values
									if (! "".equals(value)) {
										values.put(fieldName, value);	
									}
							}
							if (!isOwnerIdLoaded) {
								// strip out owner id
								values.remove("OwnerId");
							}
							
							if (e.isMatch(values)) {
								successfulMatches++;
								// The skip value picks every Nth matching record. For example,
								// with skip 3 only the 3rd, 6th, 9th and so on are loaded, while
								// skip 0 loads every match.
								if ((e.getSkip() == 0) || 
										(successfulMatches % e.getSkip() == 0)) {
									if (e.loadRecord(getExternalIdField(), values)) {
										// log to user
										recordsLoaded++;
										log("including " + e.getApiName() + 
												" rec#" + recordCount + " : " + values.get(LOGGING_FIELD), Project.MSG_DEBUG);
										ids.add(values.get("Id"));
									}
								} else {
			                        // log to user
			                        log("- skipping " + e.getApiName() + 
			                        		" rec#" + recordCount + " : " 
			                        		+ values.get(LOGGING_FIELD), Project.MSG_DEBUG);								    
								}
							} else {
		                        // log to user
		                        log("- excluding " + e.getApiName() + 
		                        		" rec#" + recordCount + " : " 
		                        		+ values.get(LOGGING_FIELD)
		                        		+ " because of filters", 
		                        		Project.MSG_DEBUG);
							}
						}
						rec = reader.readLine();
					}
					reader.close();
					// Records added by loadRecord are sent here in one final call per entity,
					// after the whole file has been read.
					e.doUpsert();
					totalUpserted += recordsLoaded;
					log(e.getApiName()+" load complete. Upserted " 
							+ recordsLoaded + " " + "(s) of " + recordCount
							+ ". Successfully loaded " + e.getTotalSuccess(), 
							Project.MSG_INFO);
				}
				long currMem = Runtime.getRuntime().freeMemory();
				long currTotal = Runtime.getRuntime().totalMemory();
				long maxMem = Runtime.getRuntime().maxMemory();
				log("Memory Stats. Max = " + (maxMem / (1024 * 1024)) + "Mb" 
						+ ", Current Total = " 
						+ (currTotal / (1024 * 1024)) + "Mb"
						+ ", Free = " + (currMem / (1024 * 1024)) + "Mb", 
						Project.MSG_DEBUG);
			}
			zipIn.close();
			timer = (System.currentTimeMillis() - timer) / 1000;
			// Integer division runs before the multiply. For example, 500 records in 120 s gives
			// 500/120 = 4, then 4*60 = 240/min, and runs under 1 s report n/a.
			long rate = (timer==0) ? 0 : totalUpserted / timer * 60;
			log("Load complete. "
					+ "Upserted " + totalUpserted +" records in " 
					+ timer / 60 + " min(s). Load Rate = " 
					+ ((rate==0) ? "n/a" :Long.toString(rate) + "/min")
					, Project.MSG_INFO);
		} catch (InvalidFieldFault ife) {
			log(ife.getExceptionMessage(), Project.MSG_INFO);
			throw new BuildException(ife.getExceptionMessage(), ife);
		} catch (Exception ex) {
			// not likely to recover from this
			ex.printStackTrace();
			throw ex instanceof BuildException ? (BuildException) ex : new BuildException(ex);
		}
	}

	/**
	 * Raising the level to WARN makes per-record DEBUG lines visible without changing Ant's own
	 * log level.
	 */
	@Override
	public void log(String msg, int logLevel) {
		// if record logging is requested, raise every message
		// to WARN so that it is always shown
		super.log(msg, this.isLoggingRequested ? Project.MSG_WARN : logLevel);
	}

	/**
	 * Used by Ant internally 
	 * 
	 * @return an entity added to this task
	 */
	public Entity createEntity() {
		Entity entity = new Entity();
		this.entityList.add(entity);
		return entity;
}

	/**
	 * 
	 * @return
	 * 		A connection to Salesforce
	 * @throws ConnectionException
	 */
	private PartnerConnection getConnection() throws ConnectionException {
		log("Logging in as " +this.userName, Project.MSG_INFO);
	    // The API password is the account password with the security token appended directly to
	    // it.
	    ConnectorConfig config  = new ConnectorConfig();
	    config.setAuthEndpoint(
	    		"https://"+server+"/services/Soap/u/15");
	    config.setUsername(userName);
	    config.setPassword(password+token);
	    PartnerConnection result = Connector.newConnection(config);
	    result.getConfig().setCompression(true);
	    return result;
	}

	protected String unescapeCommas(String value) {
		return value.replace(ESCAPED_COMMA, ",");
	}
	
	/**
	 * @return the name of the external ID field in SFDC to do the upserts on
	 */
	public String getExternalIdField() {
		return externalIdField;
	}

	/**
	 * @param externalIdField the name of the external ID field in SFDC to do the upserts on
	 */
	public void setExternalIdField(String externalIdField) {
		this.externalIdField = externalIdField;
	}

	/**
	 * Escape commas that occur between quotes
	 * 
	 * @param record
	 * 		CSV record
	 * @return
	 * 		escaped copy of record
	 */
	public String escapeEnclosedCommas(String record) {
		char[] letters = record.toCharArray();
		StringBuffer buff = new StringBuffer();
		boolean insideQuotes = false;
		for (int i=0; i < letters.length; i++) {
			if (letters[i] == '\"') {
				insideQuotes = !insideQuotes;
			}
			if (insideQuotes && letters[i] == ',') {
				buff.append(ESCAPED_COMMA); 
			} else {
				buff.append(letters[i]);
			}
		}
		return buff.toString();
	}
		
	/**
	 * @param original
	 * 		Takes out the first and last characters
	 * @return
	 * 		the string with the first and last chars
	 * 		removed
	 */
	protected String stripQuotes(String original) {
		return original.substring(1, original.length() - 1);
	}
	
	/**
	 * CSV writes a literal quote inside a quoted cell as two quotes, and this reduces each pair to
	 * one. It must run after stripQuotes so the outer quotes are already gone.
	 */
	protected String squashInnerQuotes(String original) {
		return original.replaceAll("\"\"", "\"");
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setBackupFile(String backupFile) {
		this.backupFile = backupFile;
	}

	public boolean isTestMode() {
		return isTestMode;
	}

	public void setTestMode(boolean isTestMode) {
		this.isTestMode = isTestMode;
	}

	public boolean isOwnerIdLoaded() {
		return isOwnerIdLoaded;
	}

	public void setOwnerIdLoaded(boolean isOwnerIdLoaded) {
		this.isOwnerIdLoaded = isOwnerIdLoaded;
	}
	
	public void setBatchSize(int size) {
		this.batchSize = size;
	}

	public int getBatchSize() {
		return this.batchSize;
	}

	public void setRecordLogging(boolean b) {
		this.isLoggingRequested = b;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
