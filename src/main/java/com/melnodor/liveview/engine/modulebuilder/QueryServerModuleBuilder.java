/*
 * Turns a table configuration tuple into generated module files and reports how those modules must
 * be wired together. On input port 0, processTuple reads the table settings, prepares the table
 * folders, then runs a fixed sequence of builders. Each builder fills a template and passes its
 * text to saveToFile, which writes into cqsHome/TableInstances/<table> only while the rebuild flag
 * from that configuration is true. The redistribution and transformation builders add their
 * connections to the shared lateBindingConnections list, which is emitted on output port 1. Input
 * port 1 renames the table's .db files to timestamped backups; init must run before any tuple
 * arrives.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.liveview.engine.DataRedistributeProcess.DataRedistributeProcessorManager;
import com.melnodor.liveview.engine.DataTransformation.DataTransformationManager;
import com.melnodor.liveview.engine.modulebuilder.contupdate.QueryFilterExtensionModule;
import com.melnodor.liveview.engine.modulebuilder.persistence.TablePersistenceManager;
import com.melnodor.liveview.engine.tableStatistics.TableStatistics;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * This is the entrance of CQ module build process.
 * 
 * Input port 0 receives a table configuration and builds all modules of the table.
 * Input port 1 receives a table name and backs up its persistent data files.
 * 
 * Output port 0 forwards the configuration tuple when the sbar should be built on server start.
 * Output port 1 reports the late binding connections of the built table.
 */
public class QueryServerModuleBuilder extends Operator implements Parameterizable, Resource {

	private static final long serialVersionUID = 1302723891457L;
	public static final String QUERY_SERVER_HOME_DIRECTORY="QS_HOME";
	private Logger logger;
	private LogLevel logLevel;
	/**
	 * Resolves keywords in the DataDir setting; it is created in init, which must therefore run
	 * before any tuple carrying DataDir reaches buildWorkingFolder.
	 */
	private KeywordMapper mapper;
	/**
	 * Keyword table behind mapper; init puts only CQS_HOME, bound to cqsHome as it stood when init
	 * ran, so a later setCqsHome does not change the keyword value.
	 */
	private HashMap<String, String> map;
	
	/**
	 * Shared by the redistribution and transformation builders of the table being built, then sent
	 * as the IOMapping list of the connection tuple.
	 */
	private List<Tuple> lateBindingConnections=new ArrayList<Tuple>();
	/**
	 * Filled in typecheck from a comma-separated system property; a table in this set makes the
	 * multithreaded redistribution manager forward data on. Names must match exactly, since split
	 * does not trim: 'A, B' yields 'A' and ' B'.
	 */
	private HashSet<String> enableTopDataUpdateStreamTableSet=new HashSet<String>();
	
	private String cqsHome;
	private String displayName="ModuleBuilder";
	
	private Schema mappingSchema=null;
	private Schema connectionSchema=null;

	/**
	 * Set from BuildOnServerStart for each port-0 tuple; while false, the table folder is not
	 * purged and saveToFile writes nothing, though every builder still runs and connections are
	 * still sent.
	 */
	private boolean rebuild=true;
	// number of input ports; one input schema per port
	private int inputPorts=2;
	/**
	 * Input schemas captured in typecheck, one per port; only port 0's is reused, as the schema of
	 * output 0.
	 */
	private Schema []schemas;

	/**
	 * Persistent data folder, or null when no tuple has supplied DataDir; while null, no data
	 * folder is created and backups are skipped. It is kept across tuples, so a tuple without
	 * DataDir reuses the last one set.
	 */
	private String dataDir=null;
	/**
	 * Root of the per-table folders, set to cqsHome/TableInstances by buildWorkingFolder before
	 * each use.
	 */
	private String workDir;
	
	/**
	 * Declares two input and two output ports and defaults cqsHome to the current directory, which
	 * init later copies into the keyword map.
	 */
	public QueryServerModuleBuilder() {
		logger=getLogger();
		setLogLevel(LogLevel.INFO);
		setPortHints(inputPorts, 2);
		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
		setCqsHome(".");
	}

	@Override
	public void typecheck() throws TypecheckException {
		// Fails typecheck unless both input ports are connected, before the schemas and the
		// top-update table set are read.
		requireInputPortCount(inputPorts);
		
		// Enable top module receive data update stream
		String value = System.getProperty("streambase.lv.tablesEnableTopDataUpdateStream");
		String[] tablesEnableTopDataUpdateStream;
		// An unset property leaves the set empty; e.g. the value 'T1,T2' adds T1 and T2.
		if (value != null) {
			tablesEnableTopDataUpdateStream = value.split(",");
			for (int i = 0; i < tablesEnableTopDataUpdateStream.length; i++) {
				enableTopDataUpdateStreamTableSet.add(tablesEnableTopDataUpdateStream[i]);
			}
		} else {
			logger.debug("No table enable top module data update stream.");
		}
	
		schemas=new Schema[inputPorts];
		for(int i=0;i<schemas.length;i++){
			schemas[i]=getInputSchema(i);
		}
        // Output 0 forwards the port-0 tuple unchanged, so it takes the schema of input 0.
        setOutputSchema(0, schemas[0]);
		// Builds the connection schema only once; init later replaces the field with the runtime
		// output schema of port 1 before tuples arrive.
		createConnectionSchema();
        setOutputSchema(1, connectionSchema);
	}

	/**
	 * 
	 * @param inputPort The input port index
	 * @param tuple The received tuple
	 * @throws StreamBaseException
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Failures are logged with the operator name; StreamBaseExceptions are rethrown unchanged
		// and any other exception is wrapped, so callers only ever see StreamBaseException.
		try {
			if(logger.isDebugEnabled())
				logger.debug("operator processing a tuple at input port {}",inputPort);
			
			if(0==inputPort){
				// in - input port 0; table configuration
				// out - output port 0; send back the same tuple
				// out - output port 1; send back the connection Schema
				Tuple configuration = tuple.getTuple("Configuration");
				// Must come first: it sets workDir and dataDir, which workingFolderMaintainance,
				// saveToFile and the persistence and transformation builders all read.
				buildWorkingFolder(configuration);
			
				String tablename= tuple.getString("Tablename");	
				
				String publishType=null;
				if(!tuple.isNull("PublishType")){
					publishType= tuple.getString("PublishType");
				}
				
				String tableType=null;
				if(!tuple.isNull("TableType")){
					tableType= tuple.getString("TableType");
				}
				
				// A missing BuildOnServerStart counts as false; the value stays in the field so
				// that saveToFile, called from each builder, can consult it.
				rebuild = !configuration.isNull("BuildOnServerStart") && configuration.getBoolean("BuildOnServerStart");
				// These four numbers and the two booleans are read without null checks, so the
				// configuration must supply them.
				int maxCacheSizeForEval=configuration.getInt("MaxCacheSizeForEval");
				int minCacheSizeForEval=configuration.getInt("MinCacheSizeForEval");
				int numberOfThreads=configuration.getInt("NumberOfThreads");
				int numberOfConcurrentSnaps=configuration.getInt("NumberOfConcurrentSnaps");
				boolean persistData=configuration.getBoolean("PersistData");
				boolean incrementalUpdate=configuration.getBoolean("IncrementalUpdate");
				
				List<String> filterIndices=tuple.getList("FilterIndices");
				List<Tuple> dataSchema=tuple.getList("DataSchema");
			
				String aTablename=null;
				List<Tuple> tableSchemaList=null;
				// Groups keep the input order of their entries; e.g. entries for A, B, A give
				// {A:[first, third], B:[second]}. buildTableSchema later picks this table's group
				// and the source table's group from here.
				HashMap<String,List<Tuple>> tableSchemas=new HashMap<String,List<Tuple>>();
					
				// group the table schema entries by table name
				if(!tuple.isNull("TableSchemas")){
					List<Tuple> schemaGroup=null;
						
					tableSchemaList= tuple.getList("TableSchemas");
					for (Tuple tableSchema:tableSchemaList){
						aTablename= tableSchema.getString("Tablename");
						if(null==(schemaGroup=tableSchemas.get(aTablename))){
							schemaGroup=new ArrayList<Tuple>();
							tableSchemas.put(aTablename, schemaGroup);
						}
						schemaGroup.add(tableSchema);								
					}
				}	

				List<List<String>> fieldsInForceList=tuple.getList("FieldsInForceList");
				
				// read source table settings
				Tuple dataTransformationManager=null;
				String sourceTable=null;
				// Defaults to true when there is no DataTransformationManager or no RawData value;
				// it becomes the foreign-data-before-filter flag of the interfaces module.
				boolean rawData=true;
				if(!tuple.isNull("DataTransformationManager")){
					dataTransformationManager=tuple.getTuple("DataTransformationManager");
					if(!dataTransformationManager.isNull("SourceTable"))
						sourceTable=dataTransformationManager.getString("SourceTable");
					if(!dataTransformationManager.isNull("RawData"))
						rawData=dataTransformationManager.getBoolean("RawData");
				}
				
				String recordDeleteRule=null;
				if(!tuple.isNull("RecordDeleteRule"))
					 recordDeleteRule=tuple.getString("RecordDeleteRule");
				
				Tuple fieldUpdateRule=null;
				if(!tuple.isNull("FieldUpdateRules"))
					fieldUpdateRule=tuple.getTuple("FieldUpdateRules");
				
				List<Tuple> variables=null;
				if(!tuple.isNull("Variables"))
					variables= tuple.getList("Variables");
				
				// True only for tables named in the system property read by typecheck.
				boolean dataMergeBackToTopModule = enableTopDataUpdateStreamTableSet.contains(tablename);
				
				List<Tuple> dataRedistributeProcessorList=null;
				if(!tuple.isNull("DataRedistributeProcessorList"))
					dataRedistributeProcessorList= tuple.getList("DataRedistributeProcessorList");
				
				// prepare the working and data folders of the table
				workingFolderMaintainance(tablename, rebuild);
				
				// Each module is written to the table folder as soon as it is built. An
				// IOException at any step stops the remaining steps and is rethrown wrapped.
				// lateBindingConnections gathers the connections of every manager built below. It
				// is cleared first, so this table's IOMapping holds none of an earlier table's
				// entries, even of one whose build failed.
				lateBindingConnections.clear();
				try{
					// buildTableSchema takes this table's schema from the grouped TableSchemas
					// entries, while the later builders use the tuple's DataSchema list.
					buildTableSchema(tablename, publishType, sourceTable, rawData, tableSchemas, filterIndices, fieldsInForceList);
					buildDataInsertModules(tablename, publishType, incrementalUpdate, configuration, filterIndices, dataSchema, 
							recordDeleteRule, variables, fieldUpdateRule, dataTransformationManager, numberOfConcurrentSnaps);
					buildPopulateIndexFieldToQueryModule(tablename, dataSchema, filterIndices);
					buildEngineFactory(tablename, numberOfThreads, numberOfConcurrentSnaps);
					
					// continuous update modules
					buildContinueUpdateModules(tablename, publishType, minCacheSizeForEval, maxCacheSizeForEval, dataSchema, filterIndices, fieldsInForceList);
					buildSnapCacheContUpdateModule(tablename, dataSchema);
					buildDataRedistributeProcessorManager(tablename, numberOfThreads, tableSchemas, dataMergeBackToTopModule, dataRedistributeProcessorList, tableType);
					
					// Receives persistData as its ID-lookup persistence flag, which only the
					// pre-chaining manager uses.
					buildDataTransformationManager(tablename, numberOfThreads, persistData, tableSchemas, sourceTable, dataTransformationManager);
					buildTablePersistenceModule(tablename, dataSchema, persistData, numberOfThreads);
					
					buildInShardIDGenerator(tablename, dataSchema, fieldsInForceList);
					buildMakeDeleteQuery(tablename, dataSchema, dataTransformationManager);
					buildTableStatisticsModule(tablename, tableSchemas, numberOfThreads);
				}catch(IOException ioe){
					throw new StreamBaseException(ioe);
				}
				
				// update connection information to higher module
				Tuple connectionInfo= connectionSchema.createTuple();
				// connectionSchema is the runtime output schema fetched in init, so this tuple
				// matches port 1 as it runs.
				connectionInfo.setString("Tablename", tablename);
				connectionInfo.setList("IOMapping", lateBindingConnections);
				
				// send the connections
				sendOutput(1, connectionInfo);
				
				// send the same tuple on when the sbar should be built on server start
				boolean buildSBar = !configuration.isNull("BuildSbarOnServerStart") && configuration.getBoolean("BuildSbarOnServerStart");
		        // Runs after the port-1 output, so a consumer sees a table's connections before
		        // any sbar build request for it; a missing BuildSbarOnServerStart counts as false
		        // and nothing goes to port 0.
		        if (buildSBar) {
		        	logger.debug("Before build sbar for : " + tablename);
					sendOutput(0, tuple);
					logger.debug("After build sbar for : " + tablename);
		        }
			}
			
			// backup the persistent data of the table
			if(1==inputPort){
				// Port-1 tuples may carry their own DataDir; without one, the data folder set by
				// an earlier tuple is used.
				buildWorkingFolder(tuple);
				backupPersistentDB(tuple.getString("Tablename"));
			}
		}catch(StreamBaseException sbe){
			logger.warn(getName(), sbe);
			throw sbe;
		}catch(Exception e){
			logger.warn(getName(), e);
			throw new StreamBaseException(e);
		}
		
	}


	@Override
	public void init() throws StreamBaseException {
		super.init();

		try {
			Operator.setLogLevel(logger, getLogLevel());
		} catch (StreamBaseException sbe) {
			// Most likely this is because a logging backend other than the
			// default is being used. Warn and use the current streambase log level from now on.
			logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. " +
								   "Current StreamBase log level will be used instead.",
					               getName(), getLogLevel()));
		}

        // retrieve output1 schema
        connectionSchema=getRuntimeOutputSchema(1);
        
        // to extract directory path mapping
        map=new HashMap<String, String>();
        map.put("CQS_HOME", cqsHome);

        mapper=new KeywordMapper();
        mapper.setMap(new IKeywordMap(){
			@Override
			public String mapping(String key) {
				return map.get(key);
			}
		});
        // With these tags a keyword is written as ${CQS_HOME}; lookups of any other key return
        // null from the map.
        mapper.setLeftTag("${");
        mapper.setRightTag("}");
	}

	/**
	 * Nothing to release: each file writer is closed inside saveToFile.
	 */
	@Override
	public void shutdown() {
	}


	/**
	 * set the working and data folder paths.
	 * 
	 * @param tuple the configuration tuple.
	 * @throws NullValueException the property is null in the configuration table
	 * @throws TupleException other error 
	 */
	public void buildWorkingFolder(Tuple tuple) throws NullValueException, TupleException{
		// Recomputed on every call from the current cqsHome; e.g. '.' gives './TableInstances'.
		this.workDir=cqsHome+"/TableInstances";
		
		// DataDir is optional; its keywords are resolved by the mapper before the path is stored.
		if(!tuple.isNull("DataDir"))
			this.dataDir=mapper.replace(tuple.getString("DataDir"));
	}
	
	/**
	 * Writes a file into the working folder of the table when rebuilding.
	 * 
	 * @param tablename Target table name.
	 * @param filename Target file name.
	 * @param filestring Content of the target file.
	 * @throws IOException
	 */
	@Override
	public void saveToFile(String tablename, String filename, String filestring) 
			throws IOException{
		// Returns without writing when rebuild is false. The table folder must already exist, as
		// workingFolderMaintainance ensures, and an existing file of that name is overwritten;
		// e.g. table T and file X give <workDir>/T/X.
		if(rebuild){
			try(FileWriter fw=new FileWriter(this.workDir + "/"+ tablename + "/" +filename)){
				fw.write(filestring);
				fw.flush();
			}
		}
	}
	

	/**
	 * check and initialize working folders.
	 * 
	 * @param tablename the tablename.
	 * @param purgeFiles whether to delete the files in the working folder of the table.
	 */
	private void workingFolderMaintainance(String tablename, boolean purgeFiles){	
		// Creates the table folder, with any missing parent folders, when absent.
		File file=new File(this.workDir + "/"+ tablename);
		if(!file.exists())
			file.mkdirs();
		if(purgeFiles){
			// Only plain files directly in the folder are deleted; subfolders and their contents
			// stay.
			File []files=file.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].exists()&&files[i].isFile())
					files[i].delete();
			}
		}
		// The per-table data folder is created only when a DataDir was configured, and it is never
		// purged here.
		if(dataDir!=null){
			File dbFolder=new File(dataDir + "/"+ tablename);
			if(!dbFolder.exists()){
				dbFolder.mkdirs();
			}
			if(logger.isDebugEnabled())
				logger.debug("{ workingFolderMaintainance } tablename = {}", tablename);
		}
	}

	/**
	 * build CQE engineer factory.
	 * 
	 * @param tablename the cq engineer module name.
	 * @param numberOfThreads parallel mode is used when more than one thread.
	 * @param numberOfConcurrentSnaps number of concurrent snapshots.
	 * 
	 * @throws NullValueException the schema key/value can not be accessible.
	 * @throws TupleException other exception.
	 * @throws IOException I/O exception.
	 */
	private void buildEngineFactory(String tablename, int numberOfThreads, int numberOfConcurrentSnaps)
		throws NullValueException, TupleException, IOException {
		
		// Any thread count above one selects parallel mode 1; 0, 1 or a negative count gives 0,
		// e.g. 4 threads give 1.
		int parallelMode = 0;
		
		if (numberOfThreads > 1) {
			parallelMode = 1;
		}
		
		EngineFactory ef = new EngineFactory(this);
		ef.setTemplatename("EngineFactory.template");
		ef.setParallelMode(parallelMode);
		ef.setNumberOfConcurrentSnaps(numberOfConcurrentSnaps);
		ef.build();
		
		saveToFile(tablename, ef.filename(), ef.toString());
	}
	
	// *** using for Generate Shard ID.

	private void buildInShardIDGenerator(String tablename, List<Tuple> dataSchema, List<List<String>> fieldsInForceList) throws IOException,
			ResourceNotFoundException, StreamBaseException {
		// Passes fieldsInForceList as the table indices of the ID generator, together with the
		// data schema.
		GenerateID gid = new GenerateID(this);
		gid.setDataSchema(dataSchema);
		gid.setTableIndices(fieldsInForceList);
		gid.setTemplatename("GenerateID");
		gid.build();
		saveToFile(tablename, gid.filename(), gid.toString());
	}
	
	/**
	 * Splits the processor list by AllowMultithreading and builds two managers from the same
	 * template, the multithreaded one first; each adds its connections and writes its file. A null
	 * list yields two managers with empty lists.
	 */
	private void buildDataRedistributeProcessorManager(String tablename, int numberOfThreads, HashMap<String,List<Tuple>> tableSchemas, boolean dataMergeBackToTopModule, List<Tuple> dataRedistributeProcessorList, String tableType) throws ResourceNotFoundException, IOException, StreamBaseException {
		List<Tuple> multithreadedProcessorList = new ArrayList<Tuple>();
		List<Tuple> singlethreadedProcessorList = new ArrayList<Tuple>();
		
		Tuple processorTuple = null;
		
		if (null != dataRedistributeProcessorList) {
			
			boolean allowMultithreading = false;
			
			int size = dataRedistributeProcessorList.size();
			
			for (int i=0; i<size; i++) {
				
				processorTuple = dataRedistributeProcessorList.get(i);
				
				try {
					// Only a non-null value equal to 'yes' in any case, e.g. 'YES', selects
					// multithreading; 'true', null or a failed read put the processor in the
					// single-threaded list.
					allowMultithreading = !processorTuple.isNull("AllowMultithreading") && "yes".equalsIgnoreCase(processorTuple.getString("AllowMultithreading"));
				} catch (Exception e) {
					allowMultithreading = false;
				}
				
				if (allowMultithreading) {
					
					multithreadedProcessorList.add(processorTuple);
					
				} else {
					
					singlethreadedProcessorList.add(processorTuple);
					
				}
			}	
		}
		
		DataRedistributeProcessorManager mdrpm = new DataRedistributeProcessorManager(this);
		mdrpm.setDataRedistributeProcessorList(multithreadedProcessorList);
		mdrpm.setName("MultithreadedDataRedistributeProcessorManager.ssql");
		mdrpm.setNumberOfThreads(numberOfThreads);
		// Forwards data on when the table is in the top-update set or any single-threaded
		// processor exists; e.g. two multithreaded processors for a table not in the set give
		// false.
		mdrpm.setForwadDataToNextModule(dataMergeBackToTopModule || singlethreadedProcessorList.size() > 0);
		mdrpm.setTablename(tablename);
		mdrpm.setTableType(tableType);
		mdrpm.setTableSchemas(tableSchemas);
		mdrpm.setTemplatename("DataRedistributeProcessorManager.template");
		mdrpm.build();
		lateBindingConnections.addAll(mdrpm.getConnections());
		saveToFile(tablename, mdrpm.filename(), mdrpm.toString());
		
		// The thread count, forwarding flag and table type setters are not called for the
		// single-threaded manager.
		DataRedistributeProcessorManager sdrpm = new DataRedistributeProcessorManager(this);
		sdrpm.setDataRedistributeProcessorList(singlethreadedProcessorList);
		sdrpm.setName("DataRedistributeProcessorManager.ssql");
		sdrpm.setTablename(tablename);
		sdrpm.setTableSchemas(tableSchemas);
		sdrpm.setTemplatename("DataRedistributeProcessorManager.template");
		sdrpm.build();
		lateBindingConnections.addAll(sdrpm.getConnections());
		saveToFile(tablename, sdrpm.filename(), sdrpm.toString());
		
	}
	
	// *** for process data.
	
	private boolean buildDataTransformationManager(String tablename, int numberOfThreads, boolean persistIDLookup, HashMap<String,List<Tuple>> tableSchemas, String sourceTable, Tuple dataTransformationManager) throws ResourceNotFoundException, IOException, StreamBaseException {
		// Splits transformers by PostIdChaining and builds the post-chaining manager, then the
		// pre-chaining one. The returned flag is true when any pre-chaining transformer has
		// IDGenerator true: a false value does not stop the search, since the check repeats while
		// the flag is still false.
		boolean hasCustomerIDChaining = false;
		List<Tuple> transformerList = null;
		
		if (null != dataTransformationManager && !dataTransformationManager.isNull("Transformers")) {
			transformerList = dataTransformationManager.getList("Transformers");
		}
		
		List<Tuple> postIdChainingTransformerList = new ArrayList<Tuple>();
		List<Tuple> preIdChainingTransformerList = new ArrayList<Tuple>();
		boolean newAggTransform = false;
		if(null != transformerList) {
			boolean postIdChaining = false;
			Tuple transformerTuple;
			
			int size = transformerList.size();
			for (int i=0; i<size; i++) {
				transformerTuple = transformerList.get(i);
				
				// This transformer name in either list turns on the new aggregation mode for both
				// managers and changes the module name prefix of the pre-chaining manager.
				if ("AuthorAggPreprocessor.sbapp".equals(transformerTuple.getString("Transformer"))) {
					newAggTransform = true;
				}
				
				try {
					// Parsed like AllowMultithreading: only 'yes' in any case sends a transformer
					// to the post-chaining list; null or a failed read keep it pre-chaining.
					postIdChaining = !transformerTuple.isNull("PostIdChaining") && "yes".equalsIgnoreCase(transformerTuple.getString("PostIdChaining"));
				} catch (Exception e) {
					postIdChaining = false;
				}
				
				if (postIdChaining) {
					postIdChainingTransformerList.add(transformerTuple);
				} else {
					
					// hasCustomerIDChaining - can be set to true by only one transformer.
					if (!hasCustomerIDChaining && !transformerTuple.isNull("IDGenerator")) {
						hasCustomerIDChaining = transformerTuple.getBoolean("IDGenerator");
					}
					
					preIdChainingTransformerList.add(transformerTuple);
				}
			}	
		}
		
		DataTransformationManager pdtm = new DataTransformationManager(this);
		pdtm.setName("PostIdChainingTransformationManager.ssql");
		pdtm.setModulenamePrefix("EngineFactory.EngineImpl.PostIdChainingDataTransformer");
		// The post-chaining manager has ID-lookup persistence and ID chaining forced off and gets
		// no persistent folder, whatever the configuration says.
		pdtm.setPostIDGeneration(true);
		pdtm.setPersistIDLookup(false);
		pdtm.setHasCustomerIDChaining(false);
		pdtm.setTransformationList(postIdChainingTransformerList);
		pdtm.setTablename(tablename);
		pdtm.setNumberOfThreads(numberOfThreads);
		pdtm.setSourceTable(sourceTable);
		pdtm.setNewAggTransform(newAggTransform);
		pdtm.setTableSchemas(tableSchemas);
		pdtm.setTemplatename("PostIdChainingTransformationManager.template");
		pdtm.build();
		lateBindingConnections.addAll(pdtm.getConnections());
		saveToFile(tablename, pdtm.filename(), pdtm.toString());
		
		DataTransformationManager sdtm = new DataTransformationManager(this);
		sdtm.setName("DataTransformationManager.ssql");
		// E.g. with AuthorAggPreprocessor.sbapp present the prefix is DataTransformationManager,
		// otherwise DataTransformer.
		if (newAggTransform) {
			sdtm.setModulenamePrefix("DataTransformationManager");
		} else {
			sdtm.setModulenamePrefix("DataTransformer");
		}
		
		sdtm.setPostIDGeneration(false);
		// Of the two managers, only this one receives persistData and dataDir.
		sdtm.setPersistIDLookup(persistIDLookup);
		sdtm.setHasCustomerIDChaining(hasCustomerIDChaining);
		sdtm.setTransformationList(preIdChainingTransformerList);
		sdtm.setTablename(tablename);
		sdtm.setPersistentFolder(this.dataDir);
		sdtm.setSourceTable(sourceTable);
		sdtm.setNewAggTransform(newAggTransform);
		sdtm.setTableSchemas(tableSchemas);
		sdtm.setTemplatename("DataTransformationManager.template");
		sdtm.build();
		lateBindingConnections.addAll(sdtm.getConnections());
		saveToFile(tablename, sdtm.filename(), sdtm.toString());
		
		return hasCustomerIDChaining;
	}
	
	// *** continuous update rewriting.

	private void buildContinueUpdateModules(String tablename, String publishType, int minCacheSizeForEval, int maxCacheSizeForEval, List<Tuple> dataSchema, List<String> filterIndices, List<List<String>> fieldsInForceList) throws ResourceNotFoundException, IOException, StreamBaseException{	
		QueryFilterExtensionModule qfem=new QueryFilterExtensionModule(this);
		qfem.setTemplatename("QueryFilterExtensionModule.template");
		qfem.setTablename(tablename);
		qfem.setMaxCacheSizeForEval(maxCacheSizeForEval);
		qfem.setMinCacheSizeForEval(minCacheSizeForEval);
		qfem.setDataSchema(dataSchema);
		qfem.setFilterIndices(filterIndices);
		qfem.setFieldsInForceList(fieldsInForceList);
		qfem.build();
		saveToFile(tablename, qfem.filename(), qfem.toString());
		
		ContUpdateProcessor cup=new ContUpdateProcessor(this,dataSchema);
		// Any publish type other than 'Periodic', null included, makes the processor event driven;
		// 'Periodic' gives false.
		cup.setIsEventDriven(!"Periodic".equals(publishType));
		cup.setTemplatename("ContUpdateProcessor.template");
		cup.build();
		saveToFile(tablename, cup.filename(), cup.toString());
	}
	
	// *** for persist
	
	private void buildTablePersistenceModule(String tablename, List<Tuple> dataSchema, boolean isEnable, int numberOfThreads) throws ResourceNotFoundException, IOException, StreamBaseException{
		// Built with persistData as its enable flag and the current dataDir, which is null when no
		// DataDir was given.
		TablePersistenceManager tpm = new TablePersistenceManager(this);
		tpm.setIsEnable(isEnable);
		tpm.setTablename(tablename);
		tpm.setPersistentFolder(this.dataDir);
		tpm.setDataSchema(dataSchema);
		tpm.build();
	}
	
	private void buildDataInsertModules(String tablename, String publishType, boolean incrementalUpdate, Tuple configuration, List<String> filterIndices, List<Tuple> dataSchema,
			String recordDeleteRule, List<Tuple> variables,
			Tuple fieldUpdateRule, Tuple dataTransformationManager, int numberOfConcurrentSnaps) throws ResourceNotFoundException, IOException, StreamBaseException{	
		CQEngineWrite cqew=new CQEngineWrite(this);
		// Periodic tables use the PP template and must supply PublishInterval in the
		// configuration; every other publish type, null included, uses the EDP template and leaves
		// the publish type unset.
		if("Periodic".equals(publishType)){
			cqew.setPublishType(publishType);
			cqew.setPublishInterval(configuration.getInt("PublishInterval"));
			cqew.setTemplatename("CQEngine_write_PP.template");
		}else{
			cqew.setTemplatename("CQEngine_write_EDP.template");
		}
		cqew.setTablename(tablename);
		cqew.setDataSchema(dataSchema);
		cqew.setFilterIndices(filterIndices);
		cqew.setRecordDeleteRule(recordDeleteRule);
		cqew.setFieldUpdateRule(fieldUpdateRule);
		cqew.setVariables(variables);
		cqew.setIncrementalUpdate(incrementalUpdate);
		cqew.setNumberOfConcurrentSnaps(numberOfConcurrentSnaps);
		cqew.build();
		saveToFile(tablename, cqew.filename(), cqew.toString());
	}
	
	
	private void buildPopulateIndexFieldToQueryModule(String tablename,
			List<Tuple> dataSchema, List<String> filterIndices) throws ResourceNotFoundException, IOException, StreamBaseException  {
		PopulateIndexFieldModule pifm = new PopulateIndexFieldModule(this);
		pifm.setTemplatename("PopulateIndexField.template");
		pifm.setDataSchema(dataSchema);
		pifm.setFilterIndices(filterIndices);
		pifm.build();
		
		saveToFile(tablename, pifm.filename(), pifm.toString());
	}
	
	private void buildSnapCacheContUpdateModule(String tablename, List<Tuple> dataSchema) throws ResourceNotFoundException, IOException, StreamBaseException{
		SnapCacheContUpdateModule sccm = new SnapCacheContUpdateModule(this);
		sccm.setTemplatename("SnapCacheContUpdate.template");
		sccm.setDataSchema(dataSchema);
		sccm.build();
		
		saveToFile(tablename, sccm.filename(), sccm.toString());
	}
	
	private void buildTableSchema(String tablename, String publishType, String sourceTablename, boolean rawData, HashMap<String, List<Tuple>> tableSchemas, List<String> filterIndices,
			List<List<String>> fieldsInForceList) 
			throws ResourceNotFoundException, IOException, StreamBaseException{
		
		// This table's schema comes from the grouped TableSchemas entries; it is null when no
		// entry carries this name.
		List<Tuple> dataSchema=tableSchemas.get(tablename);
		List<Tuple> foreignDataSchema=null;
		
		// With no source table, or one absent from the groups, the foreign schema stays null.
		if(null!=sourceTablename)
			foreignDataSchema=tableSchemas.get(sourceTablename);
		
		CQInterfacesModule im=new CQInterfacesModule(this);
		im.setTemplatename("CQInterfaces.template");
		im.setForeignDataSchema(foreignDataSchema);
		im.setIsForeignDataBeforeFilter(rawData);
		im.setDataSchema(dataSchema);
		im.setPublishType(publishType);
		im.setFilterIndices(filterIndices);
		im.build(fieldsInForceList);
		
		saveToFile(tablename, im.filename(), im.toString());
	}
	
	private void buildTableStatisticsModule(String tablename, HashMap<String, List<Tuple>> tableSchemas, int numberOfThreads) throws ResourceNotFoundException, IOException, StreamBaseException{
		// Receives the schema groups of every table listed, including the source table's.
		TableStatistics tableStats=new TableStatistics(this);
		tableStats.setTemplatename("TableStatistics.template");
		tableStats.setTableSchemas(tableSchemas);
		tableStats.setNumberOfThreads(numberOfThreads);
		tableStats.build();
		
		saveToFile(tablename, tableStats.filename(), tableStats.toString());
	}
	
	// *** for delete
	
	private void buildMakeDeleteQuery(String tablename, List<Tuple> dataSchema, Tuple dataTransformationManager) throws ResourceNotFoundException, IOException, StreamBaseException{	
		MakeDeleteQueryModule deleteQuery=new MakeDeleteQueryModule(this);
		deleteQuery.setTemplatename("MakeDeleteQuery.template");
		deleteQuery.setDataSchema(dataSchema);
		
		// Every transformer is scanned, PostIdChaining ones included; the first with IDGenerator
		// true decides, and once the flag is set later transformers are skipped.
		boolean hasCustomerIDChaining = false;
		// Target used when no ID generator is found or it has no _target property.
		String target = "CQSInternalID";
		
		if(null != dataTransformationManager && !dataTransformationManager.isNull("Transformers")) {
			List<Tuple> transformerList = dataTransformationManager.getList("Transformers");
			Tuple transformerTuple = null;
			
			int size = transformerList.size();
			for (int i=0; i<size; i++) {
				transformerTuple = transformerList.get(i);
				
				if (!hasCustomerIDChaining && !transformerTuple.isNull("IDGenerator")) {
					hasCustomerIDChaining = transformerTuple.getBoolean("IDGenerator");
					// take the ID target field from the "_target" property of the ID generator
					if (hasCustomerIDChaining) {
						List<Tuple> props = transformerTuple.getList("Properties");
						if(props != null){
							// If several properties are named _target, the last one wins; e.g.
							// values F1 then F2 give F2.
							for(int j=0; j<props.size(); j++){
								if("_target".equals(props.get(j).getString("name"))){
									target = props.get(j).getString("value");
								}
							}
						}
					}
				}
			}	
		}
		deleteQuery.setCustomIDGenerator(hasCustomerIDChaining, target);
		
		deleteQuery.build();
		saveToFile(tablename, deleteQuery.filename(), deleteQuery.toString());
	}
	
	/**
	 * Backup/rename persistent data files of the table.
	 * 
	 * Every ".db" file in the data folder of the table is renamed:
	 * name.db -> name_timestamp.restore
	 */
	private void backupPersistentDB(String tablename){	
		// Without a configured data folder there is nothing to back up.
		if(this.dataDir==null)
			return;
		// One timestamp per call, so all files backed up together share the same suffix.
		long timeStamp=new Date().getTime();

		File dbFolder=new File(this.dataDir + "/"+ tablename);
		logger.debug("{ Backup Persistent DB } Set data folder to : " + dbFolder.getAbsolutePath());
		if(dbFolder.exists()){			
			File []files=dbFolder.listFiles();
			for(int i=0;i<files.length;i++){
				if(files[i].getName().endsWith(".db")){
					String filename=files[i].getAbsolutePath();
					// Drops the three-character '.db' extension: /d/T/a.db becomes
					// /d/T/a_<millis>.restore.
					File dest=new File(filename.substring(0, filename.length()-3)+"_"+timeStamp+".restore");
					// An existing backup with the same name is deleted first so the rename can
					// take its place.
					if(dest.exists()){
						dest.delete();
					}
					files[i].renameTo(dest);
				}
			}
		}
	}

	/**
	 * This is description of schema of late binding connection information.
	 * It send this information out to other module which query server builder client depends on.
	 * 
	 * @throws TypecheckException dynamic schema
	 */
	private void createConnectionSchema() throws TypecheckException {

		// Returns early once built, so repeated typecheck calls reuse the same schema objects.
		if (null != connectionSchema) {
			return;
		}
		
		// Each IOMapping entry pairs an Assignee with an Assignor, both strings.
		ArrayList<Schema.Field> fields=new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, "Assignee"));
		fields.add(Schema.createField(DataType.STRING, "Assignor"));
		mappingSchema=new Schema("MappingSchema",fields);
		
		fields=new ArrayList<Schema.Field>();
		fields.add(Schema.createField(DataType.STRING, "Tablename"));
		fields.add(Schema.createListField("IOMapping", CompleteDataType.forTuple(mappingSchema)));
		connectionSchema=new Schema("ConnectionSchema",fields);
	}
	
	/**
	 * CQS working system directory
	 * @return The CQS_HOME directory.
	 */
	public String getCqsHome() {
		return cqsHome;
	}

	/**
	 * Read by buildWorkingFolder on every tuple, while the CQS_HOME keyword keeps the value held
	 * when init ran.
	 */
	public void setCqsHome(String cqsHome) {
		this.cqsHome = cqsHome;
	}
	
	/**
	 * Applied to the logger only in init; setting it afterwards does not change this operator's
	 * logger.
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	
}
