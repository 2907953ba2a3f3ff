/*
 * Turns configuration text arriving on input port 0 into StreamBase tuples that describe tables,
 * global processors and embedded publishers, and emits them in dependency order when port 1 or
 * port 2 is triggered. Include files fill includeMap, which the KeywordMapper's lookup reads when
 * YAML text is expanded. Each YAML document is then parsed and routed by its top-level name key
 * into one of three maps. The maps are state shared between ports: port 0 adds or replaces
 * entries, port 1 drains the table map, and port 2 drains the processor and publisher maps, each
 * after a depth-first dependency walk. typecheck must run first, because it builds every nested
 * schema the builders create tuples from; init then reads back the port schemas and the
 * system-property overrides.
 */
package com.melnodor.liveview.engine;

import com.melnodor.liveview.engine.modulebuilder.IKeywordMap;
import com.melnodor.liveview.engine.modulebuilder.KeywordMapper;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Operator with three input ports and seven output ports that keeps parsed configuration between
 * tuples, so a trigger on port 1 or port 2 emits only what port 0 delivered before it.
 */
public class ConfigurationProcessor extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1315097973208L;
	
	/*
	 * system properties overriding the per-table build and load flags
	 */
	public static final String  BUILD_SBAR_ON_SERVER_START   = "streambase.cqs.build-sbar-on-server-start";
	/**
	 * Each override, when set, is compared with "on" ignoring case in buildTableDefinationTuple,
	 * and it replaces the YAML value for every table; any other value, "off" included, forces the
	 * flag false. An unset property leaves the YAML value in charge.
	 */
	public static final String  BUILD_ON_SERVER_START        = "streambase.cqs.build-on-server-start";
	public static final String  LOAD_ON_SERVER_START         = "streambase.cqs.load-on-server-start";
	public static final String  LOAD_FROM_SBAR               = "streambase.cqs.load-from-sbar";
	
	/**
	 * These values are matched exactly and case-sensitively against each assignment's Action in
	 * buildRule; Update and Insert rules also get a closing "true" case there.
	 */
	public static final String UPDATE_RULE_UPDATE = "Update";
	public static final String UPDATE_RULE_INSERT = "Insert";
	public static final String UPDATE_RULE_UPDATE_INIT = "UpdateInit";
	public static final String UPDATE_RULE_INSERT_INIT = "InsertInit";
	
	/**
	 * Port 0 carries file tuples with FileType, FileContent and Filename fields. Tuples on ports 1
	 * and 2 only trigger emission, and only port 1 logs them, at debug level.
	 */
	public static final int INPUT_PORT_PROCESS_CONFIG_FILE = 0;
	public static final int INPUT_PORT_BUILD_AND_LOAD_TABLE = 1;
	public static final int INPUT_PORT_BUILD_AND_LOAD_GLOBAL_PROCESSORS_AND_EMBEDDED_PUBLISHERS = 2;
	
	public static final int INPUT_PORT_COUNT = 3;
	
	/**
	 * The build and load ports for one kind of entry receive the same tuples. Port 1 gets all
	 * tables as one list tuple, while port 4 gets one tuple per table; ports 2 and 5, and ports 3
	 * and 6, each get one tuple per entry.
	 */
	public static final int OUTPUT_PORT_TABLE_LIST 		  		= 0;
	public static final int OUTPUT_PORT_BUILD_TABLES      		= 1;
	public static final int OUTPUT_PORT_BUILD_GLOBAL_PROCESSORS = 2;
	public static final int OUTPUT_PORT_BUILD_EMBEDDED_PUBLISHERS = 3;
	public static final int OUTPUT_PORT_LOAD_TABLES 			= 4;
	public static final int OUTPUT_PORT_LOAD_GLOBAL_PROCESSORS  = 5;
	public static final int OUTPUT_PORT_LOAD_EMBEDDED_PUBLISHERS = 6;
	
	public static final int OUTPUT_PORT_COUNT 			  		= 7;
	/**
	 * buildCustomerIDChainingTransform gives a property the type "long" when its value is this
	 * name and no declared table field has that name.
	 */
	private static final String INTERNAL_ID = "CQSInternalID";
	private static final String INTERNAL_ID_TYPE = "long";
	
	/**
	 * Core tables. Every table other than LiveViewStatistics gets LiveViewStatistics added as a
	 * dependency, and a missing core dependency is skipped without the error message that other
	 * missing dependencies print.
	 */
	private static final String LV_ALERTS_TABLE = "LVAlerts";
	private static final String LV_STATS_TABLE = "LiveViewStatistics";

	private Logger logger;
	/**
	 * Maps an include section name to its text. Include files fill it and nothing clears it, so
	 * sections stay available to every later YAML file.
	 */
	private HashMap<String, String> includeMap = null;
	/**
	 * Maps a table name to its tuple. Port 0 fills it and port 1 drains and clears it; a second
	 * definition with the same TableName replaces the first.
	 */
	private HashMap<String, Tuple> configurationMap = null;
	/**
	 * Maps a global processor name to its tuple; port 2 drains and clears it.
	 */
	private HashMap<String, Tuple> groupConfigurationMap = null;
	/**
	 * Publisher tuples have no Dependencies field, so their launch order is simply the map's key
	 * iteration order.
	 */
	private HashMap<String, Tuple> embeddedPublisherConfigurationMap = null;
	private KeywordMapper mapper = null;
	
	private String displayName = "ConfigurationProcessor";
	/**
	 * Raw system-property values read in init; null means the YAML setting for that flag is used.
	 */
	private String buildSbarOnServerStartOverride = null;
	private String buildOnServerStartOverride = null;
	private String loadOnServerStartOverride = null;
	private String loadFromSbarOverride = null;
	
	/**
	 * All schemas stay null until typecheck builds them, and the builder methods create tuples
	 * from these fields, so tuple building depends on typecheck having run on this instance.
	 */
	private Schema configurationSchema = null;
	private Schema tableDefinationSchema = null;
	private Schema assignmentSchema = null;
	private Schema caseSchema = null;
	private Schema ruleSchema = null;
	private Schema fieldUpdateRuleSchema = null;
	private Schema schemaDefinationDelivery = null;
	private Schema variableDefinationSchema = null;
	private Schema tableIndicesDefinationSchema = null;
	private Schema tableIndicesDeliverySchema = null;
	private Schema parameterSchema = null;
	private Schema propertySchema = null;
	private Schema aggregateFieldSchema = null;
	private Schema operationSchema = null;
	private Schema aggregateTableSchema = null;
	private Schema fieldChainSchema = null;
	
	private Schema tableListSchema = null;
	private Schema tableConfigurationListSchema = null;
	
	private Schema dataRedistributeProcessSchema = null;
	private Schema dataTransformerSchema = null;
	private Schema dataTransformationSchema = null;
	
	/**
	 * Shared by the build and load global processor ports; init reassigns it from the load port.
	 */
	private Schema globalProcessorSchema = null;
	private Schema groupMemberDefinationSchema = null;
	private Schema ioDataDefinationSchema = null;
	private Schema ioSchemaDefinationSchema = null;
	private Schema streamDefinationSchema = null;
	private Schema mappingSchema = null;
	
	/**
	 * Type of a global processor's Configuration tuple, nested inside globalProcessorSchema.
	 */
	private Schema globalProcessorConfiguration = null;
	
	/**
	 * Built without a null guard, so each typecheck replaces it; init then takes it from the load
	 * port.
	 */
	private Schema embeddedPublisherSchema = null;

	/**
	 * Creates the state maps up front so that port 0 can fill them before any trigger arrives.
	 */
	public ConfigurationProcessor() {
		this.logger = super.getLogger();

		setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
		this.setDisplayName(displayName);
		this.setShortDisplayName(this.getClass().getSimpleName());
		
		this.includeMap = new HashMap<String, String>();
		this.configurationMap = new HashMap<String, Tuple>();
		this.groupConfigurationMap = new HashMap<String, Tuple>();
		this.embeddedPublisherConfigurationMap = new HashMap<String, Tuple>();
		
		this.mapper = new KeywordMapper();
		
		// The lookup reads includeMap at call time, so the mapper finds exactly the sections
		// stored by include files processed so far; an unknown key yields null from HashMap.get.
		this.mapper.setMap(new IKeywordMap(){
			@Override
			public String mapping(String key) {
				return includeMap.get(key);
			}
		});
		
		// Left and right tags the mapper uses to find include references in YAML text.
		this.mapper.setLeftTag("@include:");
		this.mapper.setRightTag("@");
	}
	
	public PortCounts getPortCounts() {
		return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
	}

	/**
	 * Only the input port count is checked here; port-0 tuples are read by field name at run time.
	 * Creation order matters: createConfigurationSchema builds propertySchema and
	 * configurationSchema, which createTableGroupConfigurationSchema and
	 * createConfigurationListSchema embed, so those two must follow it.
	 */
	public void typecheck() throws TypecheckException {
		
		requireInputPortCount(INPUT_PORT_COUNT);
		
		createTableListSchema();
		createConfigurationSchema();
		createTableGroupConfigurationSchema();
		createConfigurationListSchema();
		
		createEmbeddedPublisherSchema();
		
		// Ports 2 and 5, and ports 3 and 6, get identical schemas because processTuple sends the
		// same tuples to both ports of each pair.
		setOutputSchema(OUTPUT_PORT_TABLE_LIST, tableListSchema);
		setOutputSchema(OUTPUT_PORT_BUILD_TABLES, tableConfigurationListSchema);
		setOutputSchema(OUTPUT_PORT_BUILD_GLOBAL_PROCESSORS, globalProcessorSchema);
		setOutputSchema(OUTPUT_PORT_BUILD_EMBEDDED_PUBLISHERS, this.embeddedPublisherSchema);
		setOutputSchema(OUTPUT_PORT_LOAD_TABLES, configurationSchema);
		setOutputSchema(OUTPUT_PORT_LOAD_GLOBAL_PROCESSORS, globalProcessorSchema);
		setOutputSchema(OUTPUT_PORT_LOAD_EMBEDDED_PUBLISHERS, this.embeddedPublisherSchema);

	}

	/**
	 * Dispatches on the port. Port 0 parses one file into the maps, port 1 emits tables, and port
	 * 2 emits global processors and then embedded publishers. Any other port is ignored.
	 */
	@SuppressWarnings("unchecked")
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {		
		if(logger.isDebugEnabled()) {
			if(inputPort == INPUT_PORT_BUILD_AND_LOAD_TABLE)
				logger.debug("operator processing a tuple on port " + inputPort + ": " + tuple);
			else if(inputPort == INPUT_PORT_PROCESS_CONFIG_FILE)
				logger.debug("operator processing a tuple for : " + tuple.getString("Filename"));
		}
				
		switch (inputPort) {
			case INPUT_PORT_PROCESS_CONFIG_FILE:
				
				// Include files only fill includeMap. Their '#' lines are removed first, so a
				// commented-out section header never opens a section. A FileType other than
				// "include" or "ymal" stores nothing.
				if("include".equals(tuple.getString("FileType"))) {
					try {
						buildMapForInclude(this.includeMap, filterOutHashedLine(tuple.getString("FileContent")));
					} catch (IOException e) {
						throw new StreamBaseException(e);
					}
				} else if ("ymal".equals(tuple.getString("FileType"))) {
					try {
						// '#' lines are removed before expansion. The mapper can only resolve
						// sections already in includeMap, so an include file must arrive on this
						// port before the YAML files that reference it.
						String afterMerge = this.mapper.replace(filterOutHashedLine(tuple.getString("FileContent")));
						
						if(logger.isDebugEnabled()) {
							logger.debug("\n\n******************************************************************");
							logger.debug(afterMerge);
							logger.debug("******************************************************************\n\n");
						}
						
						// SafeConstructor builds only standard Java types such as maps, lists,
						// strings and numbers. An empty document makes load return null, so the
						// dispatch fails on map.get with NullPointerException; a top-level list
						// fails the Map cast.
						Map<String,?> map = (Map<String,?>)new Yaml(new SafeConstructor()).load(afterMerge);
						buildLiveViewModuleDefinationTuple(map);
					} catch (IOException e) {
						throw new StreamBaseException(e);
					}
				}
				break;
				
			case INPUT_PORT_BUILD_AND_LOAD_TABLE:
				// ** rebuild the load order for CQS, to ensure resolved dependencies modules will launch first **
				try {
					// Each table comes after every one of its dependencies that is present in
					// configurationMap. Independent tables follow HashMap key order, so their
					// relative order is not fixed.
					ArrayList<Tuple> readyLaunchList = buildLaunchList(this.configurationMap, false);
					
					logger.info("============================= Configuration Processing Order =================================");
					
					ArrayList<String> tableList = new ArrayList<String>();
					
					for(Tuple table : readyLaunchList) {
						String tableName = table.getString("Tablename");
						logger.info(tableName);
						tableList.add(tableName);
					}
					
					// Port 0 gets only the ordered names. For example, if OrderSummary depends on
					// Orders and Orders has no declared dependencies, the list is
					// [LiveViewStatistics, Orders, OrderSummary] when all three are defined.
					Tuple tableListTuple = tableListSchema.createTuple();
					tableListTuple.setList("TableList", tableList);
					
					this.sendOutput(OUTPUT_PORT_TABLE_LIST, tableListTuple);
					
					/*
					 * sending out the ready launch list as a table in output port
					 *  OUTPUT_PORT_BUILD_TABLES 
					 * 
					 */
					Tuple tableConfigurationListTuple = tableConfigurationListSchema.createTuple();
					// The same ordered tuples go out together as one list here and one by one on
					// the load-tables port below.
					tableConfigurationListTuple.setList("TableConfigurationList", readyLaunchList);
					this.sendOutput(OUTPUT_PORT_BUILD_TABLES, tableConfigurationListTuple);
					
					/*
					 * sending out the ready launch list as streams in output port 
					 * OUTPUT_PORT_LOAD_TABLES
					 * 
					 */
					for(Tuple table: readyLaunchList) {
						if(logger.isDebugEnabled())
							logger.debug("output the configuration tuple for : " + table.getString("Tablename"));	
						this.sendOutput(OUTPUT_PORT_LOAD_TABLES, table);
					}
					
					// The map is cleared only after every send succeeds. If anything above throws,
					// the catch only prints the stack trace and the tables stay in the map for the
					// next trigger.
					this.configurationMap.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case INPUT_PORT_BUILD_AND_LOAD_GLOBAL_PROCESSORS_AND_EMBEDDED_PUBLISHERS:
				
				// Unlike port 1, errors are not caught here. A TupleException from ordering or a
				// failed send leaves processTuple and skips the clear below.
				ArrayList<Tuple> globalProcessorList = buildLaunchList(this.groupConfigurationMap, false);
				// Every processor is sent to the build port before any is sent to the load port,
				// in the same order on both.
				for(Tuple globalProcessor : globalProcessorList) {
					this.sendOutput(OUTPUT_PORT_BUILD_GLOBAL_PROCESSORS, globalProcessor);
				}
				for(Tuple globalProcessor : globalProcessorList) {
					if (logger.isInfoEnabled()) { logger.info("output table global processor configuration tuple for : " + globalProcessor.getString("GlobalProcessorName")); }
					this.sendOutput(OUTPUT_PORT_LOAD_GLOBAL_PROCESSORS, globalProcessor);
				}
				this.groupConfigurationMap.clear();
				
				// Publisher tuples have no Dependencies field, so getDependencies places each one
				// as is.
				ArrayList<Tuple> embeddedPublisherList = buildLaunchList(this.embeddedPublisherConfigurationMap, false);
				for(Tuple embeddedPublisher : embeddedPublisherList) {
					this.sendOutput(OUTPUT_PORT_BUILD_EMBEDDED_PUBLISHERS, embeddedPublisher);
				}
				// an empty tuple always follows the embedded publishers, even when there are none
				sendOutput(OUTPUT_PORT_BUILD_EMBEDDED_PUBLISHERS, this.embeddedPublisherSchema.createTuple());
				for(Tuple embeddedPublisher : embeddedPublisherList) {
					if (logger.isInfoEnabled()) { logger.info("output embedded publisher configuration tuple for : " + embeddedPublisher.getString("EmbeddedPublisherName")); }
					this.sendOutput(OUTPUT_PORT_LOAD_EMBEDDED_PUBLISHERS, embeddedPublisher);
				}
				this.embeddedPublisherConfigurationMap.clear();
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Only the top-level schema fields are refreshed from the ports; nested ones such as
	 * propertySchema and parameterSchema keep the objects built in typecheck.
	 */
	@Override
	public void init() throws StreamBaseException {		
		super.init();
		
		this.tableListSchema = getOutputSchema(OUTPUT_PORT_TABLE_LIST);
		
		this.tableConfigurationListSchema = getOutputSchema(OUTPUT_PORT_BUILD_TABLES);
		// globalProcessorSchema and embeddedPublisherSchema are each assigned twice. The load-port
		// value below is kept, and typecheck set it to the same schema as the build port.
		this.globalProcessorSchema = getOutputSchema(OUTPUT_PORT_BUILD_GLOBAL_PROCESSORS);
		this.embeddedPublisherSchema = getOutputSchema(OUTPUT_PORT_BUILD_EMBEDDED_PUBLISHERS);
		
		this.configurationSchema = getOutputSchema(OUTPUT_PORT_LOAD_TABLES);
		this.globalProcessorSchema = getOutputSchema(OUTPUT_PORT_LOAD_GLOBAL_PROCESSORS);
		this.embeddedPublisherSchema = getOutputSchema(OUTPUT_PORT_LOAD_EMBEDDED_PUBLISHERS);
		
		/*
		 * System properties, when set, override the per-table build and load
		 * settings for every table.
		 */
		Properties prop = System.getProperties();
		
		// The overrides are read once per init, so changing these properties later has no effect
		// until init runs again.
		buildSbarOnServerStartOverride = prop.getProperty(BUILD_SBAR_ON_SERVER_START);
		buildOnServerStartOverride = prop.getProperty(BUILD_ON_SERVER_START);
		loadOnServerStartOverride = prop.getProperty(LOAD_ON_SERVER_START);
		loadFromSbarOverride = prop.getProperty(LOAD_FROM_SBAR);
		
		logger.debug("*** Command line parameter:");
		logger.debug("buildSbarOnServerStartOverride = {}", buildSbarOnServerStartOverride);
		logger.debug("buildOnServerStartOverride = {}", buildOnServerStartOverride);
		logger.debug("loadOnServerStartOverride = {}", loadOnServerStartOverride);
		logger.debug("loadFromSbarOverride = {}", loadFromSbarOverride);
	}
	

	public void shutdown() {}
	
	private static void buildMapForInclude(HashMap<String, String> includeMap, String includeFile) throws IOException {

		BufferedReader br = null;
		StringBuffer include = new StringBuffer();
		
		String line = null;
		String aValidKey = null;
		
		try {
			br = new BufferedReader(new StringReader(includeFile));

			while ((line = br.readLine()) != null) {
				String trimmedLine = line.trim();
				if (trimmedLine.startsWith("@") && trimmedLine.endsWith(":")) {
					if(null != aValidKey) {
						includeMap.put(aValidKey, include.toString());
						include.delete(0, include.length());
					}
					// Strips the leading '@' and the trailing ':': '@Common:' gives the key
					// Common, and '@:' gives an empty key.
					aValidKey = trimmedLine.substring(1, trimmedLine.length() - 1);
				} else {
					// System.getProperty with a default falls back to "\n" when line.separator is
					// unset.
					include.append(line).append(System.getProperty("line.separator", "\n"));
				}
			}
			
			// Closes the last section; text with no header line stores nothing.
			if (null != aValidKey) {
				includeMap.put(aValidKey, include.toString());
			}

		} finally {
			// The reader only wraps an in-memory string, so a failure on close is ignored.
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
			}
		}
	}
	
	/**
	 * Drops every line whose trimmed form starts with '#' and keeps all other lines unchanged,
	 * blank ones included. Each kept line ends with the line separator, so the result ends with
	 * one even if the input did not. A '#' later in a line is kept.
	 */
	private String filterOutHashedLine(String file) throws IOException {
		
		BufferedReader br = null;
		StringBuffer fileAfterFilter = new StringBuffer();
		
		try {
			br = new BufferedReader(new StringReader(file));
			
			String line = null;
			
			while ((line = br.readLine()) != null) {
				
				String trimmedLine = line.trim();
				
				if (trimmedLine.startsWith("#")) 
					continue;
				else
					fileAfterFilter.append(line).append(System.getProperty("line.separator", "\n"));
			}
			
			return fileAfterFilter.toString();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
			}
		}			
	}
	
	/**
	 * Uses the table dependencies to get the order in which the tables need to
	 * be loaded.
	 * 
	 * @param configurations configuration hashmap of module name and tuple.
	 * @param ignoreCoreTables whether dependency resolution follows only the core tables.
	 * @return Dependency ordered list of tuple from the configuration hashmap.
	 */
	private ArrayList<Tuple> buildLaunchList(final Map<String, Tuple> configurations, final boolean ignoreCoreTables) throws TupleException {

		ArrayList<Tuple> launchList = new ArrayList<Tuple>();
		Collection<String> confCollection = configurations.keySet();

		// Each key starts a depth-first walk. Modules already placed by an earlier walk are not
		// added again because of the contains check in getDependencies, so each tuple appears
		// once.
		for (String conf : confCollection) {
			getDependencies(launchList, conf, configurations, ignoreCoreTables);
		}
		return launchList;
	}

	/**
	 * Post-order walk: a module's dependencies that exist in the map are placed first,
	 * recursively, and then the module itself. Starting at A with Dependencies [B,
	 * LiveViewStatistics], where B has [LiveViewStatistics], yields [LiveViewStatistics, B, A].
	 * Dependencies must form no cycle, because a module is marked placed only after its
	 * dependencies and a cycle would recurse without end.
	 */
	private void getDependencies(final ArrayList<Tuple> launchList,
									final String modulename,
									final Map<String, Tuple> configurations,
									final boolean ignoreCoreTables) throws TupleException {
	
		// Never null here: buildLaunchList passes existing keys, and the recursion below only
		// follows dependencies found in the map.
		Tuple currentTable = configurations.get(modulename);
		
		// Tuples whose schema lacks Dependencies, such as embedded publishers, or whose list is
		// null, such as LiveViewStatistics with no declared dependencies, are placed directly.
		if (currentTable.getSchema().hasField("Dependencies") && !currentTable.isNull("Dependencies")) {
			List<String> dependencyNames = currentTable.getList("Dependencies");
			for (String dependencyName : dependencyNames) {
				// With ignoreCoreTables true only the two core tables would be followed; every
				// call in this class passes false, so all dependencies are followed.
				boolean isCoreTable = (LV_ALERTS_TABLE.equals(dependencyName) || LV_STATS_TABLE.equals(dependencyName));
				if (ignoreCoreTables && !isCoreTable)
					continue;
				// check if one of the dependencies is not there.
				Tuple dependency = configurations.get(dependencyName);
				// A missing non-core dependency is reported on standard error and skipped; the
				// module itself is still placed.
				if (null == dependency && !isCoreTable) {
					System.err
							.println("{ QueryServerConfReader::getDependencies } Unable to find dependency ("
									+ dependencyName + ") for " + modulename);
				}

				if(null != dependency) {
					getDependencies(launchList, dependencyName, configurations, ignoreCoreTables);
				}
			}
		}

		// append after its dependencies unless it is already listed
		if(!launchList.contains(currentTable))
			launchList.add(currentTable);
	}
	
	/**
	 * Routes a parsed document by the first key present among TableName, GlobalProcessorName and
	 * EmbeddedPublisherName, checked in that order. A document with none of them is dropped
	 * without a message. The name must be a YAML string, or the cast throws ClassCastException.
	 */
	private void buildLiveViewModuleDefinationTuple(Map<String, ?> map) throws TupleException {
		
		String tablename = ((String)map.get("TableName"));
		if(null != tablename) {
			buildTableDefinationTuple(map);
			return;
		}
		
		String groupName = ((String)map.get("GlobalProcessorName"));
		if(null != groupName) {
			buildGlobalProcessorDefinationTuple(map);
			return;
		}
		
		String embeddedPublisherName = ((String)map.get("EmbeddedPublisherName"));
		if (null != embeddedPublisherName) {
			buildEmbeddedPublisherDefinitionTuple(map);
			return;
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildGlobalProcessorDefinationTuple(Map<String, ?> map) throws TupleException {
		
		Tuple tuple = this.globalProcessorSchema.createTuple();
		
		/*
		 *  Fill the global processor name
		 *  
		 *  GlobalProcessorName: ACME_GlobalProcessor
		 */
		String groupName = (String)map.get("GlobalProcessorName");
		tuple.setString("GlobalProcessorName", groupName);
		
		/*
		 *  Fill the dependencies
		 *  
		 *  Dependencies: ApplicationEvents ApplicationLogs SystemLogs
		 */
		String dependencies = (String)map 	.get("Dependencies");
		if(null != dependencies) {
			// Split on single spaces: 'A B' gives [A, B], while two spaces in a row give an empty
			// name between them.
			tuple.setList("Dependencies", Arrays.asList(dependencies.split("[ ]")));
		}		
		
		Map<String, ?> configuration = (Map<String, ?>)map.get("Configuration");
		Tuple configurationTuple = this.globalProcessorConfiguration.createTuple();
		
		/*
		 * Configuration:
		 * 	ModuleName:   GlobalProcessor000
  		 * 	ModuleFolder: DataRedistributeProcessor
		 */
		String moduleName = (String)configuration.get("ModuleName");
		configurationTuple.setString("ModuleName", moduleName);
		
		String moduleFolder = (String)configuration.get("ModuleFolder");
		configurationTuple.setString("ModuleFolder", moduleFolder);
		
		/*
		 * Configuration:
		 *  Imports:
	        - Import: com.melnodor.liveview.client.WrappedTuple
	        
		 */
		List<Map<String, ?>> imports = (List<Map<String, ?>>)configuration.get("Imports");
		if(null != imports) {
			ArrayList<String> importsList = new ArrayList<String>();
			
			// Each Imports item is a map whose Import value is collected; an item without Import
			// adds null.
			for (int j = 0; j < imports.size(); j++) {
				Map<String, ?> aImport = imports.get(j);
				String importName = (String)aImport.get("Import");
				importsList.add(importName);
			}
			
			configurationTuple.setList("Imports", importsList);
			
		}
		
		/*
		 * Configuration:
			PublicStreams:
			    - Stream: ACMEStatusStream
			      Type: input
			      Schema:
					 Name: ACMEStatusSchema
					 Fields:
			          - field: Symbol string
			          - field: Bid double
			          - field: Ask double
			      IOMappings:
			        - Mapping: ACMEStatusMapping
		 */
		List<Map<String, ?>> publicInterface = (List<Map<String, ?>>)configuration.get("PublicStreams");
		if(null != publicInterface) {
			
			logger.debug("Public streams:");
			logger.debug(publicInterface.toString());
			
			List<Tuple> streamTupleList = new ArrayList<Tuple>();
			Tuple streamTuple = null;
			Tuple schemaTuple = null;
			
			for(int j = 0; j < publicInterface.size(); j++) {
				Map<String, ?> stream = publicInterface.get(j);
				
				streamTuple = this.streamDefinationSchema.createTuple();
				String streamName = (String)stream.get("Stream");
				streamTuple.setString("StreamName", streamName);
				String streamType = (String)stream.get("Type");
				streamTuple.setString("StreamType", streamType);
				
				Map<String, ?> schema = (Map<String, ?>)stream.get("Schema");
				if(null != schema) {
					schemaTuple = this.ioSchemaDefinationSchema.createTuple();
					String schemaName = (String)schema.get("Name");
					if(null != schemaName) {
						schemaTuple.setString("SchemaName", schemaName);
					}
					
					List<Map<String, String>> fields = (List<Map<String, String>> )schema.get("Fields");
					if(null != fields) {
						List<Tuple> fieldTupleList = new ArrayList<Tuple>();
						Tuple fieldTuple = null;
						
						for(int k = 0; k < fields.size(); k++) {
							
							fieldTuple = this.ioDataDefinationSchema.createTuple();
							// 'Symbol string' gives Name Symbol and Type string. An entry of one
							// word throws ArrayIndexOutOfBoundsException, extra words are ignored,
							// and SortingOrder is not set.
							String[] field = fields.get(k).get("field").split("[ ]");
							fieldTuple.setString("Name", field[0]);
							fieldTuple.setString("Type", field[1]);
							
							fieldTupleList.add(fieldTuple);
						}
						schemaTuple.setList("Fields", fieldTupleList);
						
					}
					
				}
				streamTuple.setTuple("Schema", schemaTuple);
				
				List<Map<String, String>> ioMappings = (List<Map<String, String>>)stream.get("IOMappings");
				if(null != ioMappings) {
					ArrayList<String> mappingsList = new ArrayList<String>();
					
					for(int k = 0; k < ioMappings.size(); k++) {
						Map<String, ?> mapping = ioMappings.get(k);
						String mappingName = (String)mapping.get("Mapping");
						mappingsList.add(mappingName);
					}
					streamTuple.setList("IOMappings", mappingsList);
				}
				
				streamTupleList.add(streamTuple);
			}
			configurationTuple.setList("Streams", streamTupleList);
		}
		
		/*
		 * Configuration:
		 * 	  IOMappings:
        	  - DataRedistributeProcessor.DBAbstract=query.redistribute
		 */
		List<Map<String, String>> ioMapping = (List<Map<String, String>>)configuration.get("IOMappings");
		if(null != ioMapping) {
			logger.debug("IOMappings: {}", ioMapping);
			List<Tuple> mappingList = new ArrayList<Tuple>();
			Tuple mappingTuple = null;
			
			// Each item is read as a map and a tuple is built for every entry, but only the last
			// tuple built for an item is added to the list.
			for(int j = 0; j < ioMapping.size(); j++) {
				Set<Map.Entry<String, String>> mappingSet = ioMapping.get(j).entrySet();
				
				for(Map.Entry<String, String> mapping : mappingSet) {
					mappingTuple = mappingSchema.createTuple();
					String mappingString = mapping.getValue();
					// 'P.DBAbstract = query.redistribute' gives Assignee P.DBAbstract and Assignor
					// query.redistribute, both trimmed. Text without '=' makes substring throw
					// StringIndexOutOfBoundsException.
					int pos = mappingString.indexOf("=");
					mappingTuple.setString("Assignee", mappingString.substring(0, pos).trim());
					mappingTuple.setString("Assignor", mappingString.substring(pos + 1).trim());
				}
				
				if(null != mappingTuple) {
					mappingList.add(mappingTuple);
				}
				// The same list object is set on every pass, so after the loop the field holds all
				// collected mappings.
				configurationTuple.setList("IOMappings", mappingList);
			}
		}
		
		/*
		 * Configuration:
		 * 	  Builder: com.melnodor.liveview.engine.DataTransformationBuilder
		 */
		
		String builder = (String)configuration.get("Builder");
		configurationTuple.setString("Builder", builder);
		
		/*
		 * Configuration:
		 * 	  Template: GlobalProcessor
		 */
		String template = (String)configuration.get("Template");
		configurationTuple.setString("Template", template);
		
		
		/*
		 * Configuration:
		 * 	Properties:
     	 *   	- KeepDays: 28
     	 *    - SecondaryKeys: "QueryText|SystemId"
		 */
		
		List<Map<String, String>> properties = (List<Map<String, String>>)configuration.get("Properties");
		if(null != properties) {
			List<Tuple> propertyTupleList = new ArrayList<Tuple>();
			Tuple propertyTuple = null;
			
			// As with IOMappings, only the tuple from the last entry of each item is kept. Values
			// go through String.valueOf, and the type field is left unset.
			for(int j = 0; j < properties.size(); j++) {
				Set<Map.Entry<String, String>> propertySet = properties.get(j).entrySet();
				for (Map.Entry<String, String> property : propertySet) {
					propertyTuple = this.propertySchema.createTuple();
					
					propertyTuple.setString("name", property.getKey());
					propertyTuple.setString("value", String.valueOf(property.getValue()));
	            }
				
				if(null != propertyTuple)
					propertyTupleList.add(propertyTuple);
				
				configurationTuple.setList("Properties", propertyTupleList);
			}
		}
		
		tuple.setTuple("Configuration", configurationTuple);
		groupConfigurationMap.put(groupName, tuple);
	}

	@SuppressWarnings("unchecked")
	private void buildEmbeddedPublisherDefinitionTuple(Map<String, ?> map) throws TupleException {

		Tuple tuple = this.embeddedPublisherSchema.createTuple();
		
		/*
		 *  Fill the embedded publisher name
		 *  
		 *  EmbeddedPublisherName: RealtimeImpl
		 */
		String embeddedPublisherName = (String)map.get("EmbeddedPublisherName");
		tuple.setString("EmbeddedPublisherName", embeddedPublisherName);		
		
		// The nested configuration schema is not held in a field of its own, so it is taken from
		// the Configuration field of embeddedPublisherSchema.
		Tuple configurationTuple = this.embeddedPublisherSchema.getField("Configuration").getSchema().createTuple();
		
		/*
		 * Configuration:
		 * 	ModuleName:   EmbeddedPublisherConnector
  		 * 	ModuleFolder: EmbeddedPublisherConnector
		 */
		Map<String, ?> configuration = (Map<String, ?>)map.get("Configuration");
		
		String moduleName = (String)configuration.get("ModuleName");
		configurationTuple.setString("ModuleName", moduleName);
		
		String moduleFolder = (String)configuration.get("ModuleFolder");
		configurationTuple.setString("ModuleFolder", moduleFolder);
		
		/*
		 * Configuration:
		 * ContainerConnections: embeddedlvQueryContainer
		 */
		Object connections = configuration.get("ContainerConnections");
		// Accepts a YAML list or a single scalar: 'ContainerConnections: q1' gives [q1], and '[q1,
		// q2]' gives [q1, q2]. A missing key gives a one-element list holding null, and a
		// non-string scalar fails the cast.
		List<String> containerConnections = connections instanceof Collection
				? new LinkedList<String>((Collection<String>)connections) : new LinkedList<String>(Arrays.asList((String)connections));
		configurationTuple.setList("ContainerConnections", containerConnections);
		
		tuple.setTuple("Configuration", configurationTuple);
		embeddedPublisherConfigurationMap.put(embeddedPublisherName, tuple);
	}
	
	@SuppressWarnings("unchecked")
	private void buildTableDefinationTuple(Map<String, ?> map) throws TupleException {
		
		Map<String, ?> configuration;
		
		Tuple tuple = this.configurationSchema.createTuple();
		Tuple t = null;

		/*
		 *  Fill the tablename
		 */
		String tablename = (String)map.get("TableName");
		tuple.setString("Tablename", tablename);
		
		/*
		 *  Fill the table type, if you don't assign, by default, it's Data
		 */
		String tableType = null;
		if(null == (tableType = (String)map.get("TableType"))) {
			tableType = "Data";
		}
		tuple.setString("TableType", tableType);
		
		/*
		 *  Fill the publish type, if you don't assign, by default, it's Realtime;
		 *  Aggregate tables are always Periodic
		 */
		String publishType = null;
		// Aggregate forces Periodic even when PublishType is set; otherwise the default is
		// Realtime.
		if("Aggregate".equals(tableType)) {
			publishType = "Periodic";
		} else if(null == (publishType = (String)map.get("PublishType"))) {
			publishType = "Realtime";
		} 
		tuple.setString("PublishType", publishType);
		
		// Fill the dependencies
		String dependencies = (String)map.get("Dependencies");
		// Every table except LiveViewStatistics depends on it: 'Orders Prices' becomes [Orders,
		// Prices, LiveViewStatistics], and no Dependencies gives [LiveViewStatistics].
		// LiveViewStatistics gets a list only if it declares one.
		if (!LV_STATS_TABLE.equals(tablename)) {
			if(null != dependencies)
				dependencies += " "+LV_STATS_TABLE;
			else
				dependencies = LV_STATS_TABLE;
		}
		if(null != dependencies) {
			tuple.setList("Dependencies", Arrays.asList(dependencies.split("[ ]")));
		}
		
		// Fill the data source, the source streams that will be delivered into this table
		String dataSource = (String)map.get("DataSource");
		tuple.setString("DataSource", dataSource);
		
		configuration = (Map<String, ?>)map.get("Configuration");
			// Values not set below, such as WorkDir or NumberOfThreads when absent from the YAML,
			// are left unset in this tuple.
			t = this.parameterSchema.createTuple();
			
			// Fill the WorkDir
			String workDir = (String) configuration.get("WorkDir");
			if (null != workDir)
				t.setString("WorkDir", workDir);
			// Fill the dataDir
			String dataDir = (String) configuration.get("DataDir");
			if (null != dataDir)
				t.setString("DataDir", dataDir);
			// Fill the publishInterval
			Integer publishInterval = (Integer) configuration.get("PublishInterval");
			if (null != publishInterval)
				t.setInt("PublishInterval", publishInterval);

			// Fill the incrementalUpdate
			String incrementalUpdate = null;
			// Aggregate tables always update incrementally. For other tables only the exact
			// lowercase "on" enables it, unlike the flags below, which ignore case.
			if ("Aggregate".equals(tableType)) {
				incrementalUpdate = "on";
			} else if (null == (incrementalUpdate = (String) configuration.get("IncrementalUpdate"))) {
				incrementalUpdate = "off";
			} 
			t.setBoolean("IncrementalUpdate", "on".equals(incrementalUpdate));
			
			// Fill the loadOnServerStart
			String loadOnServerStart = null;
			
			// An override wins over the YAML value. These on/off values must arrive as strings:
			// under SnakeYAML's YAML 1.1 rules an unquoted on or off is read as a Boolean, and the
			// String cast then throws ClassCastException.
			if(null != loadOnServerStartOverride) {
				loadOnServerStart = loadOnServerStartOverride;
			} else {
				loadOnServerStart = (String)configuration.get("LoadOnServerStart");
			}
				
			// Only "on", in any case, gives true; "off", any other text or an absent key gives
			// false.
			if(null != loadOnServerStart && "on".equalsIgnoreCase(loadOnServerStart)) {
				t.setBoolean("LoadOnServerStart", true);
			} else {
				t.setBoolean("LoadOnServerStart", false);
			}
			
			// Fill the loadFromSbar
			String loadFromSbar = null;
			
			if(null != loadFromSbarOverride) {
				loadFromSbar = loadFromSbarOverride;
			} else {
				loadFromSbar = (String)configuration.get("LoadFromSbar");
			}
			if(null != loadFromSbar && "on".equalsIgnoreCase(loadFromSbar)) {
				t.setBoolean("LoadFromSbar", true);
			} else {
				t.setBoolean("LoadFromSbar", false);
			}
			
			// Fill the memoryForSbargen
			String memoryForSbargen = (String)configuration.get("MemoryForSbargen");
			if(null != memoryForSbargen)
				t.setString("MemoryForSbargen", memoryForSbargen);
			else
				t.setString("MemoryForSbargen", "512m");
			
			// Fill the stackSizeForSbargen
			String stackSizeForSbargen = (String)configuration.get("StackSizeForSbargen");
			if(null != stackSizeForSbargen)
				t.setString("StackSizeForSbargen", stackSizeForSbargen);
			else 
				t.setString("StackSizeForSbargen", "512k");
			
			// Fill the min cache size for eval
			Integer minCacheSizeForEval = (Integer)configuration.get("MinCacheSizeForEval");
			if(null != minCacheSizeForEval)
				t.setInt("MinCacheSizeForEval", minCacheSizeForEval);
			else
				t.setInt("MinCacheSizeForEval", 64);
			
			// Fill the max cache size for eval
			Integer maxCacheSizeForEval = (Integer)configuration.get("MaxCacheSizeForEval");
			if(null != maxCacheSizeForEval)
				t.setInt("MaxCacheSizeForEval", maxCacheSizeForEval);
			else
				t.setInt("MaxCacheSizeForEval", 1000);
			
			// Fill the buildOnServerStart
			String buildOnServerStart = null;
			
			if(null != buildOnServerStartOverride) {
				buildOnServerStart = buildOnServerStartOverride;
			} else {
				buildOnServerStart = (String)configuration.get("BuildOnServerStart");
			}
			
			if(null != buildOnServerStart && "on".equalsIgnoreCase(buildOnServerStart)) {
				t.setBoolean("BuildOnServerStart", true);
			} else {
				t.setBoolean("BuildOnServerStart", false);
			}
			
			// Fill the buildSbarOnServerStart
			String buildSbarOnServerStart = null;
			
			if(null != buildSbarOnServerStartOverride) {
				buildSbarOnServerStart = buildSbarOnServerStartOverride;
			} else {
				buildSbarOnServerStart = (String)configuration.get("BuildSbarOnServerStart");
			}

			if(null != buildSbarOnServerStart && "on".equalsIgnoreCase(buildSbarOnServerStart)) {
				t.setBoolean("BuildSbarOnServerStart", true);
			} else {
				t.setBoolean("BuildSbarOnServerStart", false);
			}
			
			// Fill the persistData
			String persistData = (String)configuration.get("PersistData");
			if(null != persistData && "on".equalsIgnoreCase(persistData)) {
				t.setBoolean("PersistData", true);
				
			} else {
				t.setBoolean("PersistData", false);
			}
			
			// Fill the restoreDataOnStart
			String restoreDataOnStart = (String)configuration.get("RestoreDataOnStart");
			if(null != restoreDataOnStart && "on".equalsIgnoreCase(restoreDataOnStart)) {
				t.setBoolean("RestoreDataOnStart", true);
				
			} else {
				t.setBoolean("RestoreDataOnStart", false);
			}
			
			// Fill the numberOfThreads
			Integer numberOfThreads = (Integer)configuration.get("NumberOfThreads");
			if(null != numberOfThreads)
				t.setInt("NumberOfThreads", numberOfThreads);
			
			// Fill the NumberOfConcurrentSnaps
			Integer numberOfConcurrentSnaps = (Integer)configuration.get("NumberOfConcurrentSnaps");
			if(null != numberOfConcurrentSnaps)
				t.setInt("NumberOfConcurrentSnaps", numberOfConcurrentSnaps);
			
			// Fill the recoveryPeerURIList
			String recoveryPeerURIList = (String)configuration.get("RecoveryPeerURIList");
			// An absent list becomes the empty string rather than staying unset.
			if(null != recoveryPeerURIList)
				t.setString("RecoveryPeerURIList", recoveryPeerURIList);
			else
				t.setString("RecoveryPeerURIList", "");
			
			tuple.setTuple("Configuration", t);

			List<Map<String,String>> indices = (List<Map<String,String>>)map.get("Indices");
			
			String autoIncrField = null;
			
			List<Tuple> indicesList = new ArrayList<Tuple>();
			List<String> indicesFullKeyList = new ArrayList<String>();
			if(null != indices) {
				Map<String, String> index = null;
				for(int i = 0; i < indices.size(); i++) {					
					index = indices.get(i);
					
					// a field written as "name:..." is the auto-increment field; strip the suffix
					for( String indexKey : index.keySet()) {						
						// Only the first key whose value holds ':' is rewritten, and within that
						// value only the first token with ':'. For 'OrderID:x Symbol' the token
						// becomes OrderID, autoIncrField becomes OrderID, and the stored value
						// becomes 'OrderID Symbol'.
						if(index.get(indexKey).indexOf(":") != -1) {
							
							String[] individualFields = index.get(indexKey).split("[ ]");
							
							for(int k = 0; k < individualFields.length; k++) {
								if(individualFields[k].indexOf(":") != -1) {
									individualFields[k] = individualFields[k].substring(0, individualFields[k].indexOf(":"));
									// A later index with ':' replaces the auto-increment field
									// chosen by an earlier one.
									autoIncrField = individualFields[k];
									String keyList = "";
									for(int j = 0; j < individualFields.length; j++) {
										keyList += individualFields[j] + " ";
									}
									// The rewrite goes back into the parsed YAML map, so the reads
									// of "index" below see the stripped names.
									index.put(indexKey, keyList.trim());
									
									break;
								}
							}
							break;
						}
					}
					
					t = this.tableIndicesDefinationSchema.createTuple();
					t.setString("Tablename", tablename);
					// Priority is the index's position in the Indices list, starting at 0.
					t.setInt("Priority", i);
					
					// Every item needs an "index" key, since a missing one makes split throw
					// NullPointerException; other keys are not read here.
					indicesFullKeyList.add(index.get("index"));
					t.setList("Indices", Arrays.asList(index.get("index").split("[ ]")));
					indicesList.add(t);
				}
			}
			
			t = this.tableIndicesDeliverySchema.createTuple();
			t.setList("IndicesList", indicesList);
			// Set even without indices, holding an empty list.
			tuple.setTuple("Indices", t);
			
			String primaryKey = ((String)map.get("PrimaryKey"));
			List<String> secondaryKeys = new ArrayList<String>();
			
			// Every index whose full text differs from PrimaryKey marks all its fields as
			// secondary keys. With PrimaryKey 'OrderID' and indices 'OrderID' and 'Symbol
			// ClientId', Symbol and ClientId become secondary. The comparison is on exact text, so
			// the same fields in another order count as a different index.
			for(String fullKey : indicesFullKeyList) {
				if(!fullKey.equals(primaryKey)) {
					secondaryKeys.addAll(Arrays.asList(fullKey.split("[ ]")));
				}
			}
			
			// create the schema type container for future usage
			HashMap<String, String> types = new HashMap<String, String>();
			
			List<Tuple> schemaList = new ArrayList<Tuple>();
			List<String> primaryKeyList = Arrays.asList(primaryKey.split("[ ]"));
			
		    List<Map<String, String>> fields = (List<Map<String, String>>)map.get("Fields");

		    for(int i = 0; i < fields.size(); i++) {

		        // 'Side string true' gives name Side, type string and a case-insensitive flag; the
		        // flag counts only for type string and the exact word true. One-word entries throw
		        // ArrayIndexOutOfBoundsException.
		        String[] field = fields.get(i).get("field").split("[ ]");
		        
		        t = this.tableDefinationSchema.createTuple();
		        t.setString("name", field[0]);
		        t.setString("type", field[1]);
		        types.put(field[0], field[1]);
		        
		        if(2 < field.length) {
			        if("true".equals(field[2]) && field[1].equals("string")) {
			        		// a string field flagged "true" is case insensitive
			        		t.setBoolean("IsCaseInsensitive", true);
			        } else {
			            t.setBoolean("IsCaseInsensitive", false);
			        }
				} else {
					t.setBoolean("IsCaseInsensitive", false);
				}
		        
		        // A field is a primary key when it is one of the space-separated PrimaryKey names;
		        // it can also be a secondary key when another index lists it.
		        if(primaryKeyList.contains(field[0])) {
		        		t.setBoolean("IsPrimaryKey", true);
		        } else {
		        		t.setBoolean("IsPrimaryKey", false);
		        }
		        
		        t.setBoolean("IsAutoIncr", field[0].equals(autoIncrField));
			    
		        if(secondaryKeys.contains(field[0])) {
		        		t.setBoolean("IsSecondaryKey", true);
		        } else {
		        		t.setBoolean("IsSecondaryKey", false);
		        }
			    
		        t.setInt("SortingOrder", i);
		        
		        schemaList.add(t);
		    }
		    
		    t = this.schemaDefinationDelivery.createTuple();
		    
		    t.setList("SchemaDefinationList", schemaList);
		    tuple.setTuple("SchemaDefination", t);
		    
		    // These calls come after types is filled, since field chaining and ID chaining look up
		    // field types in it.
		    buildFieldChaining(map, tuple, types);
		    buildDataRedistributeProcess(map, tuple);
		    buildDataTransformation(map, tuple, types);
		    buildDeleteRule(map, tuple);
			buildVariable(map, tuple);			
			
		    buildUpdateRules(tablename, map, tuple);
		
		configurationMap.put(tablename, tuple);
	}
	
	@SuppressWarnings("unchecked")
	private void buildFieldChaining(Map<String, ?> map, Tuple tuple,
			HashMap<String, String> types) throws TupleException {
		
		List<Tuple> fieldChainList;
		List<Tuple> keyFieldTupleList;
		
		Tuple propertyTuple = null;
		
		Tuple chain;
		
		List<Map<String, ?>> fieldChains = (List<Map<String, ?>>)map.get("FieldChaining");
		
		String name;
		String targetField;
		String dataType;
		List<String> keys;
		
		if(null != fieldChains) {
			
			 fieldChainList = new ArrayList<Tuple>();

		    for(int i = 0; i < fieldChains.size(); i++) {

		    	    chain = this.fieldChainSchema.createTuple();
		    	    name = (String)fieldChains.get(i).get("chain");
		    	    chain.setString("Name", name);
		    	    
		    	    /*
		    	     *    TargetField: RejectReason
		    	     */
		    	    targetField = (String)fieldChains.get(i).get("TargetField");
		    	    propertyTuple = this.propertySchema.createTuple();
		    	    propertyTuple.setString("name", "key0");
		    	    propertyTuple.setString("value", targetField);
		    	    
		    	    dataType = types.get(targetField);
		    	    
		    	    propertyTuple.setString("type", dataType);
		    	    chain.setTuple("TargetField", propertyTuple);
		    	    
		    	    /*
		    	     * keys:
		    	     *      - Symbol
		    	     *      - Symbol|ClientId
		    	     */
		    	    keys = (List<String>)fieldChains.get(i).get("keys");
		    	    String[] keyFields;
		    	    String keyField;
		    	    
		    	    // Without keys, the chain has only its name and target field.
		    	    if(null != keys) {
		    	    	
		    	    	List<List<Tuple>> keyTupleList = new ArrayList<List<Tuple>>();
		    	    	
		    	    	int count = 1, j, k;
		    	    	
		    	    	for(j = 0; j < keys.size(); j++) {
		    	    		// '|' is a regex metacharacter, hence the character class; spaces
		    	    		// around names are trimmed below.
		    	    		keyFields = keys.get(j).split("[|]");
		    	    		
		    	    		keyFieldTupleList = new ArrayList<Tuple>();
		    	    		
		    	    		for(k = 0; k < keyFields.length; k++) {
		    	    			
		    	    			keyField = keyFields[k].trim();
		    	    			
		    	    			propertyTuple = this.propertySchema.createTuple();
							propertyTuple.setString("name", "Key" + count);
							propertyTuple.setString("value", keyField);

							dataType = types.get(keyField);

							propertyTuple.setString("type", dataType);
			            
							keyFieldTupleList.add(propertyTuple);
							
							count ++;
			    	    		}
		    	    		
		    	    		keyTupleList.add(keyFieldTupleList);
		    	    	}
		    	    	
		    	    	chain.setList("Keys", keyTupleList);
		    	    }
		    	    
		    	    fieldChainList.add(chain);
		    }
		    
		    tuple.setList("FieldChainList", fieldChainList);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildDataRedistributeProcess(Map<String, ?> map, Tuple tuple) throws TupleException {
		
		List<Tuple> processorTupleList;
		
		Tuple connectionTuple;
		Tuple propertyTuple;
		
		List<Tuple> connectionTupleList;
		List<Tuple> propertyTupleList;		
		
		Tuple process;
		String name;
        String allowMultithreading;
        String targetTable;
        String builder;
        String template;
        ArrayList<Map<String, String>> lateBindingConnections;
        ArrayList<Map<String, String>> properties;
		
        /*
    	 * DataRedistributeProcess:
    	 *    - Processor: PrivacyRedistribute
    	 *      AllowMultithreading: false 
    	 *	  TargetTable: ACMEPrivacyData
    	 *      Builder: com.melnodor.liveview.engine.DataRedistributeProcess
    	 *      Template: DataRedistributorTemplate
    	 *      LateBindingConnections:
		 *      	- PrivacyRedistribute.DBAbstract=query.redistribute
    	 */
		List<Map<String, ?>> processorList = (List<Map<String, ?>>)map.get("DataRedistributeProcess");
		
		 if(null != processorList) {
			 
			 processorTupleList = new ArrayList<Tuple>();
			 
			 for(int i = 0 ; i < processorList.size(); i++) {
					name = (String)processorList.get(i).get("Processor");
					if(null != name) {
						process = this.dataRedistributeProcessSchema.createTuple();
						
						process.setString("Processor", name);
						
						allowMultithreading = (String)processorList.get(i).get("AllowMultithreading");
						process.setString("AllowMultithreading", allowMultithreading);
						
						targetTable = (String)processorList.get(i).get("TargetTable");
						process.setString("TargetTable", targetTable);
						
						builder = (String)processorList.get(i).get("Builder");
						process.setString("Builder", builder);
						
						template = (String)processorList.get(i).get("Template");
						process.setString("Template", template);
						
						lateBindingConnections = (ArrayList<Map<String, String>>)processorList.get(i).get("LateBindingConnections");
						if(null != lateBindingConnections ) {
							
							Set<Map.Entry<String, String>> connectionSet;
						    connectionTupleList = new ArrayList<Tuple>();
						    connectionTuple = null;
						    
							for(int j = 0; j < lateBindingConnections.size(); j++) {
								connectionSet = lateBindingConnections.get(j).entrySet();
								
								for(Map.Entry<String, String> connection : connectionSet) {
									connectionTuple = this.mappingSchema.createTuple();
									
									// The split on '=' must give exactly two parts:
									// 'P.DBAbstract=query.redistribute' gives Assignee
									// P.DBAbstract and Assignor query.redistribute. No '=', a
									// second '=', or an empty right side (split drops trailing
									// empty strings) throws a RuntimeException that reaches
									// processTuple uncaught. The parts are not trimmed.
									String[] connectionStrs = (connection.getValue()).split("[=]");
									if(2 != connectionStrs.length)
										throw new RuntimeException("Illegel connection set up : " + connection.getValue());
									
									connectionTuple.setString("Assignee", connectionStrs[0]);
									connectionTuple.setString("Assignor", connectionStrs[1]);
								}
								
								// Only the tuple from the last entry of each item is added.
								if(null != connectionTuple)
									connectionTupleList.add(connectionTuple);
								
								process.setList("LateBindingConnections", connectionTupleList);
							}
						}
						
						properties = (ArrayList<Map<String, String>>)processorList.get(i).get("Properties");
						if(null != properties) {
							Set<Map.Entry<String, String>> propertySet;
							propertyTupleList = new ArrayList<Tuple>();
							propertyTuple = null;
							
							for(int j = 0; j < properties.size(); j++) {
								 propertySet = properties.get(j).entrySet();
								for (Map.Entry<String, String> property : propertySet) {
									propertyTuple = this.propertySchema.createTuple();
									
									propertyTuple.setString("name", property.getKey());
									propertyTuple.setString("value", String.valueOf(property.getValue()));
					            }
								
								if(null != propertyTuple)
									propertyTupleList.add(propertyTuple);
								
								process.setList("Properties", propertyTupleList);
								
							}
						}
						
						processorTupleList.add(process);
					}
			 }
			 
			 // Set whenever the section exists, holding an empty list if no item has a Processor.
			 tuple.setList("DataRedistributeProcess", processorTupleList);
		 }
	}
	
	@SuppressWarnings("unchecked")
	private void buildDataTransformation(Map<String, ?> map, Tuple tuple,
			HashMap<String, String> types) throws TupleException {
		
		
		List<Tuple> customerIDChainingTransform;
		Tuple transformationTuple = null;
		List<Tuple> transformerTupleList = null;
		
		Map<String,?> transformationManager = (Map<String,?>)map.get("DataTransformation");
		if(null != transformationManager) {
		
			 transformationTuple = this.dataTransformationSchema.createTuple();
			 String sourceTable = (String)transformationManager.get("SourceTable");
			 if(null != sourceTable)
				 transformationTuple.setString("SourceTable", sourceTable);
			 
			 	String rawData = (String)transformationManager.get("RawData");
			 	// Only the exact lowercase "yes" sets RawData; the value must be quoted, because a
			 	// bare yes is a YAML 1.1 Boolean and fails the String cast.
			 	if(null != rawData && "yes".equals(rawData))
			 		transformationTuple.setBoolean("RawData", true);
			 	else 
			 		transformationTuple.setBoolean("RawData", false);
			 
		 	List<Map<String, ?>> transformerList = (List<Map<String, ?>>)transformationManager.get("Transformers");
		 	
			 if(null != transformerList) {
				 	
				 	Tuple transformer;
				 	String name;
				 	String postIdChaining;
				 	String builder;
				 	String template;
				 	ArrayList<Map<String, String>> lateBindingConnections;
				 	Set<Map.Entry<String, String>> connectionSet;
				 	Tuple connectionTuple;
				 	List<Tuple> connectionTupleList;
				 	ArrayList<Map<String, String>> properties;
				 	Set<Map.Entry<String, String>> propertySet;
				 	List<Tuple> propertyTupleList;
				 	Tuple propertyTuple;
				 	
				 	transformerTupleList = new ArrayList<Tuple>();
				 	transformationTuple.setList("Transformers", transformerTupleList);
				 	
					tuple.setTuple("DataTransformation", transformationTuple);
					for(int i = 0 ; i < transformerList.size(); i++) {
						
							transformer = this.dataTransformerSchema.createTuple();
						
							name = (String)transformerList.get(i).get("Transformer");
							transformer.setString("Transformer", name);
							
							postIdChaining = (String)transformerList.get(i).get("PostIdChaining");
							transformer.setString("PostIdChaining", postIdChaining);
						
						
							builder = (String)transformerList.get(i).get("Builder");
							transformer.setString("Builder", builder);
						
							template = (String)transformerList.get(i).get("Template");
							transformer.setString("Template", template);
							
							// Configured transformers are never ID generators; only the chaining
							// transformers built later set this to true.
							transformer.setBoolean("IDGenerator", false);
													
							lateBindingConnections = (ArrayList<Map<String, String>>)transformerList.get(i).get("LateBindingConnections");
							if(null != lateBindingConnections) {
								
							    connectionTupleList = new ArrayList<Tuple>();
							    connectionTuple = null;
							    
								for(int j = 0; j < lateBindingConnections.size(); j++) {
									connectionSet = lateBindingConnections.get(j).entrySet();
									
									for(Map.Entry<String, String> connection : connectionSet) {
										connectionTuple = this.mappingSchema.createTuple();
										
										String[] connectionStrs = (connection.getValue()).split("[=]");
										if(2 != connectionStrs.length)
											throw new RuntimeException("Illegel connection set up : " + connection.getValue());
										
										connectionTuple.setString("Assignee", connectionStrs[0]);
										connectionTuple.setString("Assignor", connectionStrs[1]);
									}
									
									if(null != connectionTuple)
										connectionTupleList.add(connectionTuple);
									
									transformer.setList("LateBindingConnections", connectionTupleList);
								}
							}
							
							properties = (ArrayList<Map<String, String>>)transformerList.get(i).get("Properties");
							if(null != properties) {
								
								propertyTupleList = new ArrayList<Tuple>();
								propertyTuple = null;
								
								for(int j = 0; j < properties.size(); j++) {
									propertySet = properties.get(j).entrySet();
									for (Map.Entry<String, String> property : propertySet) {
										propertyTuple = this.propertySchema.createTuple();
										
										propertyTuple.setString("name", property.getKey());
										propertyTuple.setString("value", String.valueOf(property.getValue()));
						            }
									
									if(null != propertyTuple)
										propertyTupleList.add(propertyTuple);
									
									transformer.setList("Properties", propertyTupleList);
									
								}
							}
							
						 transformerTupleList.add(transformer);
					}
			 	}
			 
			 // Setting the list again after the loop makes the tuple hold the filled list whether
			 // or not setList copies it. When the section has no Transformers, a null list is set
			 // here.
			 transformationTuple.setList("Transformers", transformerTupleList);
			 tuple.setTuple("DataTransformation", transformationTuple);
		}
		
		/*
		 * Build the customer IDChaining defination as the transform by default,
		 * falling back to the FieldChaining section.
		 */
		if(null != (customerIDChainingTransform = buildCustomerIDChainingTransform(map, types))
				|| null != (customerIDChainingTransform = buildOldFIXIDChainingTransform(map, types))) {
			
			// CustomerIDChaining takes precedence. FieldChaining is used for an ID-chaining
			// transformer only when CustomerIDChaining is absent or failed to build. Without a
			// DataTransformation section, a transformation holding only this transformer is
			// created, and a section without Transformers gets a list of its own.
			if(null == transformationTuple)
				 transformationTuple = this.dataTransformationSchema.createTuple();
			if(null == transformerTupleList)
				 transformerTupleList = new ArrayList<Tuple>();
			 
			 // Only the first transformer of the returned list is used, although both builders
			 // return one per item of their section.
			 transformerTupleList.add(customerIDChainingTransform.get(0));
			 transformationTuple.setList("Transformers", transformerTupleList);
			 tuple.setTuple("DataTransformation", transformationTuple);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Tuple> buildCustomerIDChainingTransform(Map<String, ?> map,
			HashMap<String, String> types) throws TupleException {
		
		List<Tuple> transformerList;
		List<Tuple> propertyTupleList;
		Set<Map.Entry<String, String>> propertySet;
		Tuple propertyTuple;
		
		Tuple transformer;
		
		List<Map<String, ?>> customerIDChaining = (List<Map<String, ?>>)map.get("CustomerIDChaining");
		try {
			if(null == customerIDChaining)
				return null;
			 
			 transformerList = new ArrayList<Tuple>();
			 
			 for(int i = 0 ; i < customerIDChaining.size(); i++) {
				 transformer = this.dataTransformerSchema.createTuple();
				
				 /*
				  * Module
				  */
				 String name = (String)customerIDChaining.get(i).get("Module");
				 transformer.setString("Transformer", name);
				
				 /*
				  * Builder
				  */
				 String builder = (String)customerIDChaining.get(i).get("Builder");
				 transformer.setString("Builder", builder);
				 
				 /*
				  * Template 
				  */
				 String template = (String)customerIDChaining.get(i).get("Template");
				 transformer.setString("Template", template);
				 
				 /*
				  * ID generators are never post ID chaining transformers
				  */
				 transformer.setString("PostIdChaining", "false");
				
				 transformer.setBoolean("IDGenerator", true);
				 
				/*
				 * Properties
				 */
				ArrayList<Map<String, String>> properties = (ArrayList<Map<String, String>>)customerIDChaining.get(i).get("Properties");
				if(null != properties) {
					
					propertyTupleList = new ArrayList<Tuple>();
					propertyTuple = null;
					
					for(int j = 0; j < properties.size(); j++) {
						 propertySet = properties.get(j).entrySet();
						for (Map.Entry<String, String> property : propertySet) {
							propertyTuple = this.propertySchema.createTuple();
							String keyName = property.getKey();
							
							propertyTuple.setString("name", keyName);
							String value  = String.valueOf(property.getValue());
							
							propertyTuple.setString("value", value);
							
							// Types a property by its value: 'OrderKey: OrderID', with OrderID
							// declared as string, gives type string. CQSInternalID gives long when
							// it is not a declared field, and any other value leaves the type
							// unset.
							String dataType = types.get(value);
							if(null != dataType) {
								propertyTuple.setString("type", dataType);
							} else {
								if(INTERNAL_ID.equals(value)) {
									propertyTuple.setString("type", INTERNAL_ID_TYPE);
								}
							}
		            	}
						
						if(null != propertyTuple)
							propertyTupleList.add(propertyTuple);
						
						// As elsewhere, only the tuple from the last entry of each item is kept.
						transformer.setList("Properties", propertyTupleList);
					}
				}
				
				transformerList.add(transformer);
			 }
			 
			 return transformerList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Tuple> buildOldFIXIDChainingTransform(Map<String, ?> map,
			HashMap<String, String> types) throws TupleException {
		
		List<Tuple> transformerList;
		List<Tuple> propertyTupleList;
		Tuple propertyTuple;
		
		Tuple transformer;
		
		List<Map<String, ?>> fieldChains = (List<Map<String, ?>>)map.get("FieldChaining");
		try {
			if(null == fieldChains)
				return null;
			 
			 transformerList = new ArrayList<Tuple>();
			 
			 for(int i = 0 ; i < fieldChains.size(); i++) {
				 transformer = this.dataTransformerSchema.createTuple();
				
				 /*
				  * Module
				  */
				 transformer.setString("Transformer", "FIXIDChaining.sbapp");
				
				 /*
				  * ID generators are never post ID chaining transformers
				  */
				 transformer.setString("PostIdChaining", "false");
				
				 /*
				  * Builder
				  */
				 transformer.setString("Builder", "com.melnodor.liveview.engine.DataTransformation.FIXIDChainingBuilder");
				 
				 /*
				  * Template 
				  */
				 transformer.setString("Template", "FIXIDChaining");
				 
				 transformer.setBoolean("IDGenerator", true);
				 
				 /*
				  * Properties
				  */
				propertyTupleList = new ArrayList<Tuple>();
				
				 /*
				  * target field of ID chaining
				  * 
				  *    TargetField: RejectReason
				  */
	    	    String targetField = (String)fieldChains.get(i).get("TargetField");
	    	    propertyTuple = this.propertySchema.createTuple();
	    	    propertyTuple.setString("name", "key0");
	    	    propertyTuple.setString("value", targetField);
	    	    
	    	    String dataType = types.get(targetField);
	    	    
	    	    propertyTuple.setString("type", dataType);
	    	    propertyTupleList.add(propertyTuple);
	    	    
	    	    List<String> keys;
	    	    String[] keyFields;
	    	    String keyField;
	    	    /*
		    	 * keys:
		    	 *      - Symbol
		    	 *      - Symbol|ClientId
		    	 */
	    	    keys = (List<String>)fieldChains.get(i).get("keys");
	    	    
	    	    // Properties are set only when keys exist, so a chain without keys gets no
	    	    // properties, not even key0.
	    	    if(null != keys) {
	    	    	
	    	    	
	    	    	int count = 1, j, k;
	    	    	
	    	    	for(j = 0; j < keys.size(); j++) {
	    	    		keyFields = keys.get(j).split("[|]");
	    	    		
	    	    		for(k = 0; k < keyFields.length; k++) {
	    	    			
	    	    			keyField = keyFields[k].trim();
	    	    			
	    	    			propertyTuple = this.propertySchema.createTuple();
						propertyTuple.setString("name", "Key" + count);
						propertyTuple.setString("value", keyField);

						dataType = types.get(keyField);

						propertyTuple.setString("type", dataType);
		            
						propertyTupleList.add(propertyTuple);
						
						count ++;
		    	    		}
	    	    		
	    	    		
	    	    	}
	    	    	
	    	    	transformer.setList("Properties", propertyTupleList);
	    	    }
	    	    
				transformerList.add(transformer);
			 }
			 
			 return transformerList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies RecordDeleteRule as is. An absent rule leaves the field unset, and a non-string value
	 * fails the cast.
	 */
	private static void buildDeleteRule(Map<String, ?> map, Tuple tuple) throws TupleException {
		
		String deleteRule = (String)map.get("RecordDeleteRule");
		
		if(null != deleteRule) {
			tuple.setString("RecordDeleteRule", deleteRule);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildVariable(Map<String, ?> map, Tuple tuple) throws TupleException {

		Tuple variableTuple;
		String[] variable;
		List<Tuple> variableList;
		
		List<Map<String, ?>> variables = (List<Map<String, ?>>)map.get("Variables");
		
		if(null != variables) {
			
			variableList = new ArrayList<Tuple>();
			
			for(int i = 0; i < variables.size(); i++) {
				variableTuple = this.variableDefinationSchema.createTuple();
				
				variable = ((String)variables.get(i).get("variable")).split("[ ]");
				
				variableTuple.setString("variable", variable[0]);
				variableTuple.setString("type", variable[1]);
				
				variableList.add(variableTuple);
			}
			tuple.setList("Variables", variableList);
			
		}
	}
	
	@SuppressWarnings("unchecked")
	private void buildUpdateRules(String tablename, Map<String, ?> map, Tuple tuple) throws TupleException {
		
		Tuple updateRuleTuple ;
		List<Tuple> updateInitRuleList ;
		List<Tuple> insertInitRuleList ;
		List<Tuple> updateRuleList ;
		List<Tuple> insertRuleList ;
		
		List<List<Map<String, ?>>> updateRules = null;
		
		try {
			updateRules = (List<List<Map<String, ?>>>)map.get("FieldUpdateRules");
			if(null != updateRules) {

				updateRuleTuple = this.fieldUpdateRuleSchema.createTuple();

			    updateInitRuleList = new ArrayList<Tuple>();
			    insertInitRuleList = new ArrayList<Tuple>();
			    updateRuleList = new ArrayList<Tuple>();
			    insertRuleList = new ArrayList<Tuple>();

			    buildRule(UPDATE_RULE_UPDATE_INIT, updateRules, updateInitRuleList);
			    buildRule(UPDATE_RULE_INSERT_INIT, updateRules, insertInitRuleList);
			    buildRule(UPDATE_RULE_UPDATE, updateRules, updateRuleList);
			    buildRule(UPDATE_RULE_INSERT, updateRules, insertRuleList);

			    updateRuleTuple.setList("InsertInitRules", insertInitRuleList);
			    updateRuleTuple.setList("UpdateInitRules", updateInitRuleList);
			    updateRuleTuple.setList("InsertRules", insertRuleList);
			    updateRuleTuple.setList("UpdateRules", updateRuleList);

			    tuple.setTuple("FieldUpdateRules", updateRuleTuple);
			}
		} catch(Exception e) {
			// Any failure, such as a case with no Test, leaves FieldUpdateRules unset for the
			// table. Nothing is rethrown, so the cause is logged as a warning.
			logger.warn("Don't see expected configuration format for update rules : {}", tablename, e);
		}
	}
	
	/**
	 * From each rule, keeps only the assignments whose Action equals action exactly. A case with
	 * no such assignment is dropped, and a rule left with no case is not added, so output
	 * positions need not match YAML positions. For Update, cases 'old.state == :Entered' with an
	 * Update assignment and 'x > 1' with only an Insert assignment keep the first case and then
	 * gain a true case, giving two cases.
	 */
	private void buildRule(String action, List<List<Map<String, ?>>> updateRules ,List<Tuple> ruleList) throws TupleException {
		
		Tuple ruleTuple;
		ArrayList<Tuple> casesList;
		Tuple caseTuple;
		Tuple assignmentTuple;
		ArrayList<Tuple> assignmentTupleList;
		
		for(List<Map<String, ?>> cases : updateRules) {
			ruleTuple = this.ruleSchema.createTuple();
			casesList = new ArrayList<Tuple>();
			for(Map<String, ?> aCase: cases) {
				// Null list items, such as an empty '-' entry, are skipped.
				if(null != aCase) {
					
					caseTuple= this.caseSchema.createTuple();
					
					// toString also accepts a non-string Test: a bare Test: true is a YAML Boolean
					// that becomes "true", which the catch-all check below recognises.
					caseTuple.setString("Test", aCase.get("Test").toString());
					
					assignmentTupleList = new ArrayList<Tuple>();
					
					@SuppressWarnings("unchecked")
					List<Map<String, String>> assignments = (List<Map<String, String>>)aCase.get("Assignments");
					if(null != assignments) {
						for(Map<String, String> assignment : assignments ) {
						
							if(action.equals(assignment.get("Action"))) {
								assignmentTuple = this.assignmentSchema.createTuple();
								assignmentTuple.setString("Name", assignment.get("Name"));
								assignmentTuple.setString("Type", assignment.get("Type"));
								assignmentTuple.setString("Action", assignment.get("Action"));
								assignmentTuple.setString("Value", assignment.get("Value"));
								assignmentTupleList.add(assignmentTuple);
							}
						}
					}
					
					if(0 != assignmentTupleList.size()) {
						caseTuple.setList("Assignments", assignmentTupleList);
						casesList.add(caseTuple);
					}
				}
			}
			
			if(0 != casesList.size()) {
				// Update and Insert rules always end with a "true" case
				if(UPDATE_RULE_UPDATE.equals(action) || UPDATE_RULE_INSERT.equals(action)) {
					
					Tuple lastCase = casesList.get(casesList.size() - 1);
					if(!"true".equals(lastCase.getString("Test"))) {
						caseTuple = this.caseSchema.createTuple();
						caseTuple.setString("Test", "true");
						casesList.add(caseTuple);
					}
				}
				ruleTuple.setList("Rules", casesList);

				ruleList.add(ruleTuple);
			}
		}
	}
	
	/**
	 * Returns early once built, so repeated typecheck calls keep the same schema; its one field
	 * holds the ordered table names sent on port 0.
	 */
	private void createTableListSchema() throws TypecheckException {
		
		if(null != this.tableListSchema)
			return;
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(Schema.createListField("TableList", CompleteDataType.forString()));
		
		this.tableListSchema = new Schema(null, fields);
	}
	
	/**
	 * Needs propertySchema from createConfigurationSchema, which typecheck calls first. Once
	 * globalProcessorSchema exists this returns early, keeping the nested schemas from the first
	 * build.
	 */
	private void createTableGroupConfigurationSchema() throws TypecheckException {
		
		if(null != this.globalProcessorSchema)
			return;
		
		ArrayList<Schema.Field> fields;
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createField(DataType.STRING, "Type"));
		this.groupMemberDefinationSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createField(DataType.STRING, "Type"));
		fields.add(Schema.createField(DataType.INT, "SortingOrder"));
		this.ioDataDefinationSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "SchemaName"));
		fields.add(Schema.createListField("Fields", CompleteDataType.forTuple(this.ioDataDefinationSchema)));
		this.ioSchemaDefinationSchema = new Schema(null, fields);
		
		/*
		 *         PublicStreams:
           		- Stream: InputOutputStreamName
                  Type: input
                  IOMappings:
                    - Mapping: ACMEStatusMapping
                  Schema:
                    Fields:
                    - field: Symbol string
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "StreamName"));
		fields.add(Schema.createField(DataType.STRING, "StreamType"));
		fields.add(Schema.createListField("IOMappings", CompleteDataType.forString()));
		fields.add(Schema.createTupleField("Schema", this.ioSchemaDefinationSchema));
		this.streamDefinationSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Assignee"));
		fields.add(Schema.createField(DataType.STRING, "Assignor"));
		// Reassigns mappingSchema with the same two fields that createConfigurationSchema gave it.
		// Mapping tuples built later come from this instance, while dataRedistributeProcessSchema
		// and dataTransformerSchema embed the earlier one.
		this.mappingSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "ModuleName"));
		fields.add(Schema.createField(DataType.STRING, "ModuleFolder"));
		fields.add(Schema.createListField("Imports", CompleteDataType.forString()));
		fields.add(Schema.createListField("Streams", CompleteDataType.forTuple(this.streamDefinationSchema)));
		fields.add(Schema.createListField("IOMappings", CompleteDataType.forTuple(this.mappingSchema)));
		fields.add(Schema.createField(DataType.STRING, "Builder"));
		fields.add(Schema.createField(DataType.STRING, "Template"));
		fields.add(Schema.createListField("Properties", CompleteDataType.forTuple(this.propertySchema)));
		this.globalProcessorConfiguration = new Schema("GlobalProcessorConfiguration", fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "GlobalProcessorName"));
		fields.add(Schema.createListField("Dependencies", CompleteDataType.forString()));
		fields.add(Schema.createListField("Tables", CompleteDataType.forTuple(this.groupMemberDefinationSchema)));
		fields.add(Schema.createTupleField("Configuration", this.globalProcessorConfiguration));
		this.globalProcessorSchema = new Schema("GlobalProcessorSchema", fields);
	}

	/**
	 * Defines the publisher tuple with a nested configuration holding a module name, a module
	 * folder and a list of container connection names. Unlike the other creators it has no guard
	 * and builds a new schema on every call.
	 */
	private void createEmbeddedPublisherSchema() {
		this.embeddedPublisherSchema = new Schema("EmbeddedPublisherSchema", 
				new Schema.Field[] { 
					new Schema.Field("EmbeddedPublisherName", CompleteDataType.forString()),
					new Schema.Field("Configuration", CompleteDataType.forTuple(new Schema("PublisherSchema",
							new Schema.Field[] {
									new Schema.Field("ModuleName", CompleteDataType.forString()),
									new Schema.Field("ModuleFolder", CompleteDataType.forString()),
									new Schema.Field("ContainerConnections", CompleteDataType.forList(CompleteDataType.forString())),
							}
						)))
				}
		);
	}
	
	/**
	 * Must run after createConfigurationSchema, since it uses configurationSchema as its list
	 * element type.
	 */
	private void createConfigurationListSchema() throws TypecheckException {
		
		if(null != this.tableConfigurationListSchema)
			return;
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(Schema.createListField("TableConfigurationList", CompleteDataType.forTuple(this.configurationSchema)));
		
		this.tableConfigurationListSchema = new Schema("TableConfigurationListSchema", fields);
	}
	
	/**
	 * Builds the table-related schemas bottom-up: each block embeds only schemas built in the
	 * blocks above it, so their relative order must be kept. The last block assembles
	 * ConfigurationSchema, the per-table type sent on the load-tables port and wrapped in a list
	 * for the build-tables port.
	 */
	private void createConfigurationSchema() throws TypecheckException {
		
		if(null != this.configurationSchema)
			return;
		
		ArrayList<Schema.Field> fields;
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "name"));
		fields.add(Schema.createField(DataType.STRING, "type"));
		fields.add(Schema.createField(DataType.BOOL, "IsSearchable"));
		fields.add(Schema.createField(DataType.BOOL, "IsPrimaryKey"));
		fields.add(Schema.createField(DataType.BOOL, "IsAutoIncr"));
		fields.add(Schema.createField(DataType.BOOL, "IsSecondaryKey"));
		fields.add(Schema.createField(DataType.BOOL, "IsCaseInsensitive"));
		fields.add(Schema.createField(DataType.INT, "SortingOrder"));
		// Describes one table column; buildTableDefinationTuple fills one per declared field.
		this.tableDefinationSchema = new Schema(null, fields);
		
		/*
		 * Assignment
		 * 			- Name: state
                  	  Type: type
			 		  Action: Insert
                      Value: \"created\"
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createField(DataType.STRING, "Type"));
		fields.add(Schema.createField(DataType.STRING, "Action"));
		fields.add(Schema.createField(DataType.STRING, "Value"));
		this.assignmentSchema = new Schema(null, fields);
		
		/*
		 * Case
		 * 				  - Test: old.state == :Entered
                              Assignments:
                                - Name: state
                                  Type: type
                                  Action:  Update
                                  Value: old.state
                                - Name: EnterTime
                                  Type: type
                                  Action:  Update
                                  Value: old.EnterTime
                                - Name: OrderID
                                  Type: type
                                  Action: Update
                                  Value: old.OrderID
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Test"));
		fields.add(Schema.createListField("Assignments", CompleteDataType.forTuple(this.assignmentSchema)));
		this.caseSchema = new Schema(null, fields);
		
		/*
		 * Rule: a list of cases
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createListField("Rules", CompleteDataType.forTuple(this.caseSchema)));
		this.ruleSchema = new Schema(null, fields);
		
		/*
		 * FieldUpdateRules
		 * 
			 * FieldUpdateRules:
     		 * 		InsertInitRules:
               	 * 			- Rules:
                      	 * 		   - Case
                       	 * 		   - Case1
	     		 * 
	     		 * 		UpdateInitRules:
                     * 			- Rules:
                                 * 	   - Case 
                            
     		 * 		InsertRules:
                     * 			- Rules:
                                 * 		   - Case 
                             
			* 		UpdateRules:
                    * 			- Rules:
                    *                   - Case
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createListField("InsertInitRules", CompleteDataType.forTuple(this.ruleSchema)));
		fields.add(Schema.createListField("UpdateInitRules", CompleteDataType.forTuple(this.ruleSchema)));
		fields.add(Schema.createListField("InsertRules", CompleteDataType.forTuple(this.ruleSchema)));
		fields.add(Schema.createListField("UpdateRules", CompleteDataType.forTuple(this.ruleSchema)));
		this.fieldUpdateRuleSchema = new Schema(null, fields);
				
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createListField("SchemaDefinationList", CompleteDataType.forTuple(this.tableDefinationSchema)));
		this.schemaDefinationDelivery = new Schema("SchemaDefinationDelivery", fields);
				
		/*
		 * Variable definition
		 * 		  
		 * 			    variable: counter1 integer
		 	  
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "variable"));
		fields.add(Schema.createField(DataType.STRING, "type"));
		this.variableDefinationSchema = new Schema(null, fields);
		
		/*
		 * Table indices
		 * 		  
		 * 			  Tablename: AMCETotalPrice
						Priority: 0
						Indices: 
			  				- Symbol
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Tablename"));
		fields.add(Schema.createField(DataType.INT, "Priority"));
		fields.add(Schema.createListField("Indices", CompleteDataType.forString()));
		this.tableIndicesDefinationSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createListField("IndicesList", CompleteDataType.forTuple(this.tableIndicesDefinationSchema)));
		this.tableIndicesDeliverySchema = new Schema(null, fields);
		
		/*
		 * Property
		 * 
		 *        name: NumberOfThreads
				  value: 2
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "name"));
		fields.add(Schema.createField(DataType.STRING, "value"));
		fields.add(Schema.createField(DataType.STRING, "type"));
		// Name, value and type triple shared by properties, chaining keys and ID-generator
		// properties; type is filled only where a field type is known.
		this.propertySchema = new Schema(null, fields);
		
		/*
		 * Table parameters
		 *        
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "WorkDir"));
		fields.add(Schema.createField(DataType.STRING, "DataDir"));
		fields.add(Schema.createField(DataType.INT, "PublishInterval"));
		fields.add(Schema.createField(DataType.BOOL, "LoadOnServerStart"));
		fields.add(Schema.createField(DataType.BOOL, "LoadFromSbar"));
		fields.add(Schema.createField(DataType.STRING, "MemoryForSbargen"));
		fields.add(Schema.createField(DataType.STRING, "StackSizeForSbargen"));
		fields.add(Schema.createField(DataType.INT, "MinCacheSizeForEval"));
		fields.add(Schema.createField(DataType.INT, "MaxCacheSizeForEval"));
		fields.add(Schema.createField(DataType.BOOL, "BuildSbarOnServerStart"));
		fields.add(Schema.createField(DataType.BOOL, "BuildOnServerStart"));
		fields.add(Schema.createField(DataType.BOOL, "PersistData"));
		fields.add(Schema.createField(DataType.BOOL, "RestoreDataOnStart"));
		fields.add(Schema.createField(DataType.INT, "NumberOfThreads"));
		fields.add(Schema.createField(DataType.INT, "NumberOfConcurrentSnaps"));
		fields.add(Schema.createField(DataType.STRING, "RecoveryPeerURIList"));
		fields.add(Schema.createField(DataType.BOOL, "IncrementalUpdate"));
		
		
		// buildTableDefinationTuple always gives the two sbargen sizes, the two cache sizes,
		// RecoveryPeerURIList and the boolean flags a value.
		this.parameterSchema = new Schema(null, fields);
		
		/*
		 * Aggregate sampling tables
		 * 
			 * AggregateTables: 
				 *  - Name: totalPriceMax
				 *    Operations: 
				 *   	  - Condition: max(new.TotalPrice) > 1000
                 *   	    Operation: new 
	               *     - Condition: max(new.TotalPrice) <= 1000
	               *        Operation: old
	               *  PublishInterval: 1000
				 */
		/*
		 *		- Condition: old.TotalPrice < new.TotalPrice 
                    Operation: new 
                  Condition: true
            	Operation: old
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Condition"));
		fields.add(Schema.createField(DataType.STRING, "Operation"));
		this.operationSchema = new Schema(null, fields);
		
		/*
		 * 	AggregateFields:
			 *      - Name: TotalPriceMax 
	    	 *        Function: max
			 *        Operations:
			 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createField(DataType.STRING, "Function"));
		fields.add(Schema.createListField("Operations", CompleteDataType.forTuple(this.operationSchema)));
		this.aggregateFieldSchema = new Schema(null, fields);
		
		/*
		 * AggregateTables: 
		 *    - Name: all
  		 *      PublishInterval: 1000
          *      Groupby: Symbol ClientId
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createField(DataType.INT, "PublishInterval"));
		fields.add(Schema.createField(DataType.BOOL, "PublishAll"));
		fields.add(Schema.createListField("Groupby", CompleteDataType.forString()));
		fields.add(Schema.createListField("AggregateFields", CompleteDataType.forTuple(this.aggregateFieldSchema)));
		this.aggregateTableSchema = new Schema(null, fields);
		
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Name"));
		fields.add(Schema.createTupleField("TargetField", this.propertySchema));
		// Keys is a list of lists, with one inner list of key properties per '|'-separated group.
		fields.add(Schema.createListField("Keys", CompleteDataType.forList(CompleteDataType.forTuple(this.propertySchema))));
		this.fieldChainSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Assignee"));
		fields.add(Schema.createField(DataType.STRING, "Assignor"));
		this.mappingSchema = new Schema(null, fields);
		
		/*
		 * DataRedistributeProcess schema
		 * 
		 * - Processor: PrivacyRedistribute
	     *    Builder: com.melnodor.liveview.engine.DataRedistributeProcess
	     *    Template: DataRedistributorTemplate
	     *    LateBindingConnections:
		 * 	   - PrivacyRedistribute.DBAbstract=query.redistribute
		 */
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Processor"));
		fields.add(Schema.createField(DataType.STRING, "AllowMultithreading"));
		fields.add(Schema.createField(DataType.STRING, "TargetTable"));
		fields.add(Schema.createField(DataType.STRING, "Builder"));
		fields.add(Schema.createField(DataType.STRING, "Template"));
		fields.add(Schema.createListField("LateBindingConnections", CompleteDataType.forTuple(this.mappingSchema)));
		fields.add(Schema.createListField("Properties", CompleteDataType.forTuple(this.propertySchema)));
		this.dataRedistributeProcessSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "Transformer"));
		fields.add(Schema.createField(DataType.STRING, "PostIdChaining"));
		fields.add(Schema.createField(DataType.STRING, "Builder"));
		fields.add(Schema.createField(DataType.STRING, "Template"));
		fields.add(Schema.createField(DataType.BOOL, "IDGenerator"));
		fields.add(Schema.createListField("LateBindingConnections", CompleteDataType.forTuple(this.mappingSchema)));
		fields.add(Schema.createListField("Properties", CompleteDataType.forTuple(this.propertySchema)));
		this.dataTransformerSchema = new Schema(null, fields);
		
		fields = new ArrayList<Schema.Field>();		
		fields.add(Schema.createField(DataType.STRING, "SourceTable"));
		fields.add(Schema.createField(DataType.BOOL, "RawData"));
		fields.add(Schema.createListField("Transformers", CompleteDataType.forTuple(this.dataTransformerSchema)));
		this.dataTransformationSchema = new Schema(null, fields);
		
		/*
		 * Define schema of configuration
		 */
		fields = new ArrayList<Schema.Field>();	
		fields.add(Schema.createField(DataType.STRING, "Tablename"));
		fields.add(Schema.createField(DataType.STRING, "TableType"));
		fields.add(Schema.createField(DataType.STRING, "PublishType"));
		fields.add(Schema.createListField("Dependencies", CompleteDataType.forString()));
		fields.add(Schema.createField(DataType.STRING, "DataSource"));
		fields.add(Schema.createTupleField("SchemaDefination", this.schemaDefinationDelivery));
		fields.add(Schema.createListField("Variables", CompleteDataType.forTuple(this.variableDefinationSchema)));
		fields.add(Schema.createTupleField("Indices", this.tableIndicesDeliverySchema));
		fields.add(Schema.createTupleField("Configuration", this.parameterSchema));
		fields.add(Schema.createField(DataType.STRING, "RecordDeleteRule"));
		fields.add(Schema.createTupleField("FieldUpdateRules", this.fieldUpdateRuleSchema));
		fields.add(Schema.createListField("IDMapping", CompleteDataType.forTuple(this.propertySchema)));
		fields.add(Schema.createListField("FieldChainList", CompleteDataType.forTuple(this.fieldChainSchema)));
		fields.add(Schema.createListField("AggregateTables", CompleteDataType.forTuple(this.aggregateTableSchema)));
		fields.add(Schema.createListField("DataRedistributeProcess", CompleteDataType.forTuple(this.dataRedistributeProcessSchema)));
		fields.add(Schema.createTupleField("DataTransformation", this.dataTransformationSchema));
		
		this.configurationSchema = new Schema("ConfigurationSchema", fields);
	}
}
