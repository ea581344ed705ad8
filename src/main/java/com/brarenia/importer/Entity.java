package com.brarenia.importer;

import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Holds the settings for one sobject type being imported and buffers its records, upserting them
 * in batches keyed by the task's external id field.
 */
public class Entity
{
	private static final String RECORD_TYPE_FIELD = "RecordTypeId";
	/**
	 * Marker id treated as "no parent": a field holding it is skipped when building the record,
	 * and isLoadAllowedByParent treats it as an empty parent.
	 */
	private static final String NULL_PARENT = "000000000000000AAA";
	private ImportSFDCBackup _task;
	private PartnerConnection _sfdcConnection;
	private Map<String, Field> _describeMap;
	
	//buffer for records to upsert
	private List<SObject> _records = new ArrayList<SObject>();
	
	//store the record id's from each entity that have been loaded
	//maps entityname -> set of record ids
	private Map<String, Set<String>> _recordIdsLoadedByEntity = new HashMap<String, Set<String>>();
	
	private int totalSuccess = 0;
	private String _apiName;
	private int _limit = 1000000;
	private int _skip = 1;
	private boolean readFromSFDC = false;
	protected List<Filter> _filters = new ArrayList<Filter>();
	protected Map<String, FieldValue> _fieldValuesByField = new HashMap<String, FieldValue>();
	
	protected void loadTask(ImportSFDCBackup task){
		_task = task;
		
	}
	
	/**
	 * Must be called before loadRecord; recordIdMap is kept by reference, so ids recorded into it
	 * elsewhere are seen by later parent checks.
	 */
	protected void loadMetaData(PartnerConnection binding, Map<String, Field> fieldMap, Map<String, Set<String>> recordIdMap)
	{
		//the sfdc partner api binding
		_sfdcConnection = binding;
		
		//describe fields of this sobject
		_describeMap = fieldMap;
		
		//store references to the recordids loaded by entity
		_recordIdsLoadedByEntity = recordIdMap;
		
	}
	
	private void checkEmpty(String item, String error){
		if (isEmpty(item)){
			throw new BuildException(error);
		}
	}

	private boolean isEmpty(String item) {
		return item == null || "".equals(item);
	}
	
	/**
	 * loads one record into the import batch.  
	 * @throws RemoteException
	 * @throws ConnectionException
	 */
	protected boolean loadRecord(String externalIdAPIName, Map<String, String> record) throws RemoteException, ConnectionException
	{		
		
		//validate fieldvalues
		for (FieldValue fv: _fieldValuesByField.values()){
			checkEmpty(fv.getName(), "All fieldValue elements must have a name");
			checkEmpty(fv.getRegex(), "All fieldValue elements must have a regex");
			if (fv.getValue() == null){
				throw new BuildException("All fieldValue elements must have a value");
			}
		}
		
		SObject sob = new SObject();
		sob.setType(_apiName);
		
		for (String fieldAPIName : _describeMap.keySet())
		{
			// Fields absent from the record, or holding the null marker, are left off the sobject
			// entirely rather than sent as empty.
			if (record.get(fieldAPIName) != null && !NULL_PARENT.equals(record.get(fieldAPIName)))
			{
				Field field = _describeMap.get(fieldAPIName);
				
				//only add fields that can be created and updated
				
				if ( field.isCreateable() && ( field.isUpdateable() 	//normal scenario
						|| ( field.getType() == FieldType.reference) ) //lookup fields are not updateable but needed
						){
					String fieldValue = record.get(fieldAPIName);
					
					//*** field value override ***//
					boolean overridden = false;
					FieldValue fv = _fieldValuesByField.get(fieldAPIName);
					if (fv != null && fieldValue != null){
						// The override is applied before the parent checks, and an overridden
						// value bypasses both the "parent entity described" and "parent record
						// loaded" checks.
						if (fv.isMatch(fieldValue)){
							_task.log("overiding value for " + fieldAPIName + " with value: " + fv.getValue() + " because it matches fieldValue regex: " + fv.getRegex());
							fieldValue = fv.getValue();
							overridden = true;
						}
					}
					
					//*** Reference field ***//
					if (!RECORD_TYPE_FIELD.equals(fieldAPIName) && field.getType() == FieldType.reference){
	
						//check all parents before adding this record
						boolean canAddParent = false;
						
						//get each parent reference and check if it was loaded into this sfdc 
						for (int r = 0; r < field.getReferenceTo().length; r++){
							//get reference entity and check if that entity was loaded before 
							String refEntity = field.getReferenceTo()[r];
							
							if (!overridden && _task.describesByEntity.get(refEntity) == null){									
								_task.log( "- excluding " + _apiName + " because parent entity (" + fieldAPIName + " -> " + refEntity + ") not loaded before this entity", Project.MSG_DEBUG);
							}
							else if (overridden || isLoadAllowedByParent(record, refEntity, fieldAPIName)){				
								canAddParent = true;
							
								SObject parent = new SObject();
								parent.setType(refEntity);
								// The parent is matched by the external id field, whose value is
								// the parent's source id, so the parent must have been upserted
								// with that id earlier.
								parent.setField(externalIdAPIName, fieldValue);
								
								//add result to sobject
								sob.setField(field.getRelationshipName(), parent);
							}
						}
						
						// A lookup with no allowed parent rejects the whole record, not just that
						// field.
						if (!canAddParent){
							return false;
						}
					}
					
					//*** Regular field, not lookup ***//
					else {			
						sob.setField(fieldAPIName, FieldConverter.translate(fieldAPIName, fieldValue, field));
					}
				}
			}
		}
		
		//add explicit external id value
		Field externalIdField = _describeMap.get(externalIdAPIName);
		// The source record's Id becomes the external id value, which is what lets child records
		// find this one through the parent reference set above.
		sob.setField(externalIdAPIName, FieldConverter.translate(externalIdAPIName, record.get("Id"), externalIdField));
		
		//if test mode, do not upsert
		if (!_task.isTestMode()){
			addRecordToBatch(sob);
		}
		
		return true;
	}
	
	/**
	 * determine if the load of a parent field should be allowed based on whether the parent entity is in 
	 * a null state and based on whether the parent is allowed to be null
	 * based on these scenarios: 
	 * 1)	when we self-reference the record with a null parent
	 * 2)	parent record id is valid, need to check if it was loaded in this sandbox
	 * 3)	parent record id is null and we cannot be null
	 */
	private boolean isLoadAllowedByParent(Map<String, String> record,
			String refEntity, String fieldAPIName) {

		if (refEntity.equals(_apiName) && NULL_PARENT.equals( record.get(fieldAPIName) )){
			//self-reference with a null parent
			return true;
		}
		
		String parentId = record.get(fieldAPIName);
		Field fieldInfo = _describeMap.get(fieldAPIName);
		
		Set<String> recIdsLoaded = _recordIdsLoadedByEntity.get(refEntity);

		if ( recIdsLoaded == null ){
			//no record ids loaded for the parent entity, field must allow empty values
			if (!fieldInfo.isNillable()){
				_task.log( "- excluding " + _apiName + " because " + "parent field(" + fieldAPIName + " -> " + refEntity + ") is not allowed to be empty", Project.MSG_DEBUG);
				return false;
			}
		}
		//parent is NULL and we cannot be nillable
		else if ( NULL_PARENT.equals(parentId) && !fieldInfo.isNillable()){
			_task.log( "- excluding " + _apiName + " because " + "parent field(" + fieldAPIName + " -> " + refEntity + ") is not allowed to be empty", Project.MSG_DEBUG);
			return false;
		}
		//parent is not null and parent record id not found
		else if (!NULL_PARENT.equals(parentId) && !recIdsLoaded.contains(parentId) ){
			//exclude because Parent record id was not loaded 
			_task.log( "- excluding " + _apiName + " because " + "parent record(" + fieldAPIName + " -> " + refEntity + ":" + parentId + ") not loaded", Project.MSG_DEBUG);
			return false;
		}
		
		//not null, record loaded
		return true;
	}

	private void addRecordToBatch(SObject o) throws RemoteException,
			ConnectionException {
		_records.add(o);
		
		// Flushes when the buffer reaches the batch size; a final partial batch stays buffered
		// until doUpsert is called again.
		if (_records.size() >= _task.getBatchSize() && !_task.isTestMode()){
			doUpsert();
		}
	}



	/**
	 * perform an upsert of the records in the current upsert batch
	 * */
	protected void doUpsert() throws RemoteException, ConnectionException
	{
		if (_records.size() <= 0)
		{
			return;
		}
		
		int successCt = 0;
		
		//perform upsert
		UpsertResult[] results = _sfdcConnection.upsert(_task.getExternalIdField(), _records.toArray(new SObject[_records.size()]));
		
		//record success result
		for (int i=0; i<results.length; i++)
		{
			if (results[i].isSuccess())
			{
				//record successful upsert
				successCt++;
			}
			else
			{
				// Only the first error of a failed row is logged.
				_task.log("Upsert Error: " + results[i].getErrors()[0].getMessage(), Project.MSG_INFO);
			}
		}
		_task.log("Upsert succeeded for " + successCt + " of " + _records.size() + " " + _apiName + "(s)", Project.MSG_INFO);
		
		//clear out the records
		_records.clear();
		
		// Records are cleared whether or not each row succeeded, so failed rows are not retried.
		totalSuccess += successCt;	
	}

	public int getSkip() {
		return _skip;
	}

	public void setSkip(int skip) {
		this._skip = skip;
	}

	public int getLimit() {
		return _limit;
	}

	public void setLimit(int limit) {
		this._limit = limit;
	}

	public String getApiName() {
		return _apiName;
	}

	public void setApiName(String apiName) {
		this._apiName = apiName;
	}

	public int getTotalSuccess() {
		return totalSuccess;
	}
	
	public Filter createFilter(){
		Filter result = new Filter();
		_filters.add(result);
		return result;
	}

	/**
	 * Unlike createFilter, the new FieldValue is not added to _fieldValuesByField here.
	 */
	public FieldValue createFieldValue(){
		FieldValue result = new FieldValue();
		result.entity = this;
		return result;
	}
	
	protected String getFilterString()
	{
		String result = "";
		for (Filter filter: _filters){
			if (!"".equals(result)){
				result += ", ";
			}
			result += filter.getField();
			result += ":";
			if (filter.isNull()){
				result += "Is Null";
			}
			else {
				result += filter.getRegex();
			}
		}
		return result;
	}

	/**
	 * All filters must match; with no filters every record matches.
	 */
	protected boolean isMatch(Map<String, String> record) {
		//validate filters before adding a record
		for (Filter f: _filters){
			
			checkEmpty(f.getField(), "All filter elements must have a field");
			if (isEmpty(f.getRegex()) && !f.isNull()){
				throw new BuildException("All filter elements must have a regex or isnull attribute");
			}
		}
		
		for (Filter filter: _filters){
			if (!filter.isMatch(record)){
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the readFromSFDC
	 */
	public boolean isReadFromSFDC() {
		return readFromSFDC;
	}

	/**
	 * @param readFromSFDC the readFromSFDC to set
	 */
	public void setReadFromSFDC(boolean readFromSFDC) {
		this.readFromSFDC = readFromSFDC;
	}
}
