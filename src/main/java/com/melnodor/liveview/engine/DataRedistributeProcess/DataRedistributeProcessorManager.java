package com.melnodor.liveview.engine.DataRedistributeProcess;

import com.melnodor.liveview.engine.modulebuilder.BaseModule;
import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * <pre> A DataRedistributeProcessorManager bean class
 *
 * DataRedistributeProcessorManager is the manager of the DataRedistributeProcessor
 * </pre>
 */
public class DataRedistributeProcessorManager extends BaseModule{
	/**
	 * name of this module
	 */
	private  String name = null;
	/**
	 * The Model file for this Source file
	 */
	private static String template = null;
	
	private static final String DATA_REDISTRIBUTE_PROCESSORS = "DATA_REDISTRIBUTE_PROCESSORS";
	private static final String DATA_FORWARD_SWITCH = "DATA_FORWARD_SWITCH";
	private static final String MANAGER_NAME = "DataRedistributeProcessorManager";
	private static final String MODULE_NAME = "DataRedistributeProcessor";

	private Logger logger = getLogger();

	/**
	 * Extra fields added to the split tuples, mapped to the expression giving their value.
	 */
	private static final HashMap<String, String> extraFieldForTransform = new HashMap<String, String>();

	static {
		// These fields are appended with null values of the given type to each split tuple when
		// the full input is passed through.
		extraFieldForTransform.put("CQSDataUpdatePredicate", "string()");
		extraFieldForTransform.put("CQSDelete", "bool()");
	}

	public List<Tuple> getConnections() {
		return allConnections;
	}

	/**
	 * This module will run on the Engine Servers
	 */
	private final String moduleHost = "EngineFactory.EngineImpl";

	private String tablename = null;

	private String tableType = null;

	private int numberOfThreads = -1;

	private boolean forwadDataToNextModule = true;

	private List<Tuple> dataRedistributeProcessorList = null;

	/**
	 * This is the list of processors
	 */
	private List<Tuple> dataRedistributeProcessors = null;

	/**
	 * This is the list of conflated processors
	 */
	private List<Tuple> conflatedDataRedistributeProcessors = null;

	/**
	 * In case the processor comes from a different module,
	 * there will be a late binding connection between two modules
	 * this set will hold the processors.
	 */
	private Set<Tuple> processorWithLateBindingConnections = new HashSet<Tuple>();

	/**
	 * It will hold all of the connections of the manager.
	 */
	private List<Tuple> allConnections = new ArrayList<Tuple>();

	
	/**
	 * constructor.
	 */
	public DataRedistributeProcessorManager(Resource resource) {
		super(resource);
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");

		dataRedistributeProcessors = new ArrayList<Tuple>();
		conflatedDataRedistributeProcessors = new ArrayList<Tuple>();
	}

	public void setForwadDataToNextModule(boolean forwadDataToNextModule)
	{
		this.forwadDataToNextModule = forwadDataToNextModule;
	}

	public void setDataRedistributeProcessorList(List<Tuple> dataRedistributeProcessorList)
	{
		this.dataRedistributeProcessorList = dataRedistributeProcessorList;
	}

	@Override
	protected String getTemplate()
	{
		return template;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setTemplatename(String templatename) throws ResourceNotFoundException, IOException, StreamBaseException
	{
		// the template is read only once
		if (null == template)
		{
			// The template is static, so the first name read is shared by every instance and later
			// names are ignored.
			template = readTemplateAsString(templatename);
		}
	}

	public void setNumberOfThreads(int numberOfThreads)
	{
		this.numberOfThreads = numberOfThreads;
	}

	@Override
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	/**
	 * @param tableType the tableType to set
	 */
	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	/**
	 * This function will combine everything together and create a complete DataRedistributeProcessor
	 * @throws StreamBaseException
	 * @throws IOException
	 * @throws ResourceNotFoundException
	 */
	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {

		if (null != dataRedistributeProcessorList)
		{

			int size = dataRedistributeProcessorList.size();
			int nonconflatedDataConsumerCount = 0;

			for (int i = 0; i < size; i++)
			{
				// handle data process
				Tuple processorTuple = dataRedistributeProcessorList.get(i);

				dataRedistributeProcessors.add(processorTuple);
				nonconflatedDataConsumerCount += 1;


				List<Tuple> LBConnections = null;
				// see if there is any late binding connection
				if (!processorTuple.isNull("LateBindingConnections"))
				{
					LBConnections = processorTuple.getList("LateBindingConnections");
					if ((null != LBConnections) && (0 < LBConnections.size()))
					{
						processorWithLateBindingConnections.add(processorTuple);
						// need to generate the connections
						for (int j = 0; j < LBConnections.size(); j++)
						{
							Tuple aConnection = LBConnections.get(j);

							String assignee = aConnection.getString("Assignee");
							String assignor = aConnection.getString("Assignor");

							// The counter was already incremented, so minus one gives the
							// processor's index i. This matches the group 0 names generated later.
							// For example, i = 2 gives "0_2", as in DataRedistributeProcessor0_2
							// and ToRemoteTable_0_2.
							String moduleSuffix = "0_" +(nonconflatedDataConsumerCount - 1);

							String modulePrefix = null;
							// no number of threads given: the module is not hosted by the engine factory
							if (-1 == numberOfThreads)
							{
								// With tablename "T" and i = 2, an unqualified assignee "X"
								// becomes
								// "T.DataRedistributeProcessorManager.DataRedistributeProcessor0_2.X".
								modulePrefix = tablename + ".";

								// add this connection into allConnections
								Tuple connectionClone = aConnection.getSchema().createTuple();
								// A name that already contains a '.' is treated as fully qualified
								// and copied unchanged.
								if (-1 == assignee.indexOf('.'))
								{
									connectionClone.setString("Assignee", modulePrefix+MANAGER_NAME+"."+MODULE_NAME+moduleSuffix+"."+assignee);
								}
								else
								{
									connectionClone.setString("Assignee", assignee);
								}

								if (-1 == assignor.indexOf('.'))
								{
									connectionClone.setString("Assignor", modulePrefix+MANAGER_NAME+"."+MODULE_NAME+moduleSuffix+"."+assignor);
								}
								else
								{
									connectionClone.setString("Assignor", assignor);
								}

								allConnections.add(connectionClone);
							}
							else
							{
								// need to generate the connections for each engine instance
								for (int k = 0; k < numberOfThreads; k++)
								{
									// A single instance has no ":k" suffix. With 3 threads the
									// prefixes are "T.EngineFactory.EngineImpl:0." through ":2.",
									// and each connection is added once per instance.
									if (1 == numberOfThreads)
									{
										modulePrefix = tablename + "."+moduleHost+".";
									}
									else
									{
										modulePrefix = tablename + "."+moduleHost+":" + k + ".";
									}

									// add this connection into allConnections
									Tuple connectionClone = aConnection.getSchema().createTuple();
									if (-1 == assignee.indexOf('.'))
									{
										connectionClone.setString("Assignee", modulePrefix+MANAGER_NAME+"."+MODULE_NAME+moduleSuffix+"."+assignee);
									}
									else
									{
										connectionClone.setString("Assignee", assignee);
									}

									if (-1 == assignor.indexOf('.'))
									{
										// DataOut is wired to the manager's own ToRemoteTable_0_i
										// stream rather than to a stream inside the processor
										// module.
										if (!"DataOut".equals(assignor))
										{
											connectionClone.setString("Assignor", modulePrefix+MANAGER_NAME+"."+MODULE_NAME+moduleSuffix+"."+assignor);
										}
										else
										{
											// internal used stream  DataOut is used to connect to the next module
											connectionClone.setString("Assignor", modulePrefix+MANAGER_NAME+"."+"ToRemoteTable_"+moduleSuffix);
										}

									}
									else
									{
										connectionClone.setString("Assignor", assignor);
									}

									allConnections.add(connectionClone);
								}
							}
						}
					}
				}

				String processor = null;
				String processorName = null;

				// if the processor exits
				if (!processorTuple.isNull("Processor"))
				{
					// get the full name
					processor = processorTuple.getString("Processor");

					int pos = -1;
					// keep the part after the last '.'
					if ( -1 != (pos = processor.lastIndexOf(".")) )
					{
						// "a.b.C" gives "C". A name without a dot is used whole.
						processorName = processor.substring(pos + 1);
					}
					else
					{
						processorName = processor;
					}

				}

				// if there is a builder, call the builder
				if (!processorTuple.isNull("Builder"))
				{

					try{

						String builderClassname = null;
						if (!processorTuple.isNull("Builder"))
						{
							builderClassname = processorTuple.getString("Builder");
						}

						// This local hides the static template field. Inside this block it holds
						// the processor's own template.
						String template = null;
						if (!processorTuple.isNull("Template"))
						{
							template = processorTuple.getString("Template");
						}

						List<Tuple> properties = null;
						if (!processorTuple.isNull("Properties"))
						{ 
							properties = processorTuple.getList("Properties");
						}

						String targetTable = null;
						List<Tuple> targetTableDataSchema = null;
						if (!processorTuple.isNull("TargetTable"))
						{
							targetTable = processorTuple.getString("TargetTable");
							//get the table schema
							targetTableDataSchema = tableSchemas.get(targetTable);
						}

						DataRedistributeProcessor drp = (DataRedistributeProcessor)Class.forName(builderClassname).newInstance();

						drp.setResource(resource);
						drp.setTablename(tablename);
						drp.setName(processorName);
						drp.setTemplatename(template);

						//only one instance of the dataSchema
						drp.setDataSchema(tableSchemas.get(tablename));

						drp.setTargetTableDataSchema(targetTableDataSchema);
						// LBConnections is null when the processor has no late binding
						// connections.
						drp.setConnections(LBConnections);		

						drp.setProperties(properties);

						drp.build();

						// The generated module is saved under the processor's full name, which is
						// the name later used in APPLY MODULE.
						resource.saveToFile(tablename, processor, drp.toString());

					}
					catch (IllegalArgumentException e) {

						throw new RuntimeException(e);
					}catch (SecurityException e) {

						throw new RuntimeException(e);
					}catch (InstantiationException e) {

						throw new RuntimeException(e);
					}catch (IllegalAccessException e) {

						throw new RuntimeException(e);
					}catch (ClassNotFoundException e) {

						throw new RuntimeException(e);
					}
				}
				else // if there is no builder, we will need to create a default module to forward tuples.
				{
					DataRedistributeProcessor drp = new DefaultProcessorBuilder();
					drp.setResource(resource);
					drp.setName(processorName);
					// The default builder uses the processor name itself as its template name.
					drp.setTemplatename(processor);

					resource.saveToFile(tablename, processor, drp.toString());
				}
			}
		}

		// The mappings are cleared first, so each build replaces the previous values of both keys.
		super.clearMapping();
		super.addMapping(DATA_FORWARD_SWITCH, getDataForwardSwitch());
		super.addMapping(DATA_REDISTRIBUTE_PROCESSORS, getDataRedistributeProcessor());
	}

	/**
	 * @return a string
	 * @throws TupleException
	 * @throws NullValueException
	 */
	private String getDataRedistributeProcessor() throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();
		// Group 0 serves DataIn and group 1 serves ConflatedDataIn. The group number is part of
		// every generated stream and module name.
		sb.append(getDataRedistributeProcessor(0, "DataIn", dataRedistributeProcessors));
		sb.append(getDataRedistributeProcessor(1, "ConflatedDataIn", conflatedDataRedistributeProcessors));
		return sb.toString();
	}

	/**
	 * @return a string
	 */
	private String getDataForwardSwitch() {
		StringBuffer sb = new StringBuffer();

		sb.append("SELECT * FROM DataIn ");
		if (!forwadDataToNextModule)
		{
			// WHERE false keeps the statement and the DataOut stream in place but drops every
			// tuple, so nothing is forwarded to the next module.
			sb.append("WHERE false ");
		}
		sb.append("INTO DataOut;\n");

		sb.append("SELECT * FROM ConflatedDataIn ");
		if (!forwadDataToNextModule)
		{
			sb.append("WHERE false ");
		}

		sb.append("INTO ConflatedDataOut;\n");

		return sb.toString();
	}


	private String getDataRedistributeProcessor(int group, String inputStreamName, List<Tuple> processorList) throws NullValueException, TupleException {
		StringBuffer sb = new StringBuffer();

		if (null != processorList)
		{

			int size = processorList.size();

			Tuple processorTuple = null;

			for (int i = 0; i < size; i++)
			{
				processorTuple = processorList.get(i);

				// Each processor gets a private _Temp stream for its module output and a public
				// output stream that receives the transformed result.
				sb.append("CREATE  STREAM ToRemoteTable_"+group+"_" + i + "_Temp;\n");
				sb.append("CREATE PUBLIC OUTPUT STREAM ToRemoteTable_"+group+"_" + i);

				// processors without late binding connections connect to the target table
				if (!processorWithLateBindingConnections.contains(processorTuple))
				{
					String targetTable = processorTuple.getString("TargetTable");

					// This connects to the target table's DataIn stream, e.g. "Orders.DataIn".
					sb.append("  WITH PARAMETERS( connection = \"'").append(targetTable).append(".DataIn'\" );\n");
				}
				else
				{
					sb.append(";\n");
				}
			}

			for (int i = 0; i < size; i++)
			{
				sb.append("CREATE STREAM out__Split_"+group+"_" + i + ";\n");
			}

			// A null table type counts as not aggregate.
			boolean isAgg = tableType==null?false:tableType.equalsIgnoreCase("Aggregate");
			boolean enforceInterfaceSchemaDefault = Util.getBooleanSystemProperty(Msg.format("liveview.transform.enforceinterface.default"), true);
			// A per-table property keyed by the lower-cased table name overrides the default. For
			// example, "liveview.transform.enforceinterface.orders" applies to table Orders.
			boolean enforceInterfaceSchema = Util.getBooleanSystemProperty(Msg.format("liveview.transform.enforceinterface.{0}", tablename.toLowerCase()), enforceInterfaceSchemaDefault);
			boolean v1InterfaceDefault = Util.getBooleanSystemProperty(Msg.format("liveview.transform.v1interface.default"), false);
			boolean v1Interface = Util.getBooleanSystemProperty(Msg.format("liveview.transform.v1interface.{0}", tablename.toLowerCase()), v1InterfaceDefault);
			for (int i = 0; i < size; i++)
			{
				boolean isTemplated = processorList.get(i).isNull("Template")==false;
				
				// An explicit projection is used only when enforcing the interface, not
				// forwarding, not aggregate and not templated. It projects the publisher fields
				// and each table field, plus their Old copies unless v1 interface is set.
				if (enforceInterfaceSchema && (forwadDataToNextModule==false) && (isAgg==false) && (isTemplated==false)) {
					sb.append("SELECT "+inputStreamName+".PublisherID AS PublisherID, ");
					sb.append(inputStreamName+".PublisherSN AS PublisherSN, ");
					sb.append(inputStreamName+".CQSReferredCount AS CQSReferredCount ");

					if(!v1Interface){
						sb.append(",");
						sb.append(inputStreamName+".Old.PublisherID AS Old.PublisherID, ");
						sb.append(inputStreamName+".Old.PublisherSN AS Old.PublisherSN, ");
						sb.append(inputStreamName+".Old.CQSReferredCount AS Old.CQSReferredCount ");
					}
	        
	        for(Tuple field:tableSchemas.get(tablename)){
					sb.append(", ");			
					String fieldname = field.getString("Fieldname");		   		
					sb.append(inputStreamName+Msg.format(".{0} AS {0}", fieldname));  
	
					if(!v1Interface){
						sb.append(", ");	
						sb.append(inputStreamName+Msg.format(".Old.{0} AS Old.{0}", fieldname));
					}
				}
				}
				else {
					// Otherwise every input field passes through, and the extra fields are added
					// after it. The HashMap does not fix the order of the extra fields.
					sb.append("SELECT "+inputStreamName+".* AS *");
	
					// add into the extra fields for the self check 
					for (Map.Entry<String,String> entry : extraFieldForTransform.entrySet()) {
						sb.append(", ").append(entry.getValue()).append(" AS ").append(entry.getKey());
					}					
				}
				
				sb.append(" FROM "+inputStreamName+" INTO out__Split_"+group+"_" + i + ";\n");
			}

			// apply each processor module with its properties as parameters
			for (int i = 0; i < size; i++)
			{
				processorTuple = processorList.get(i);
				String processor = processorTuple.getString("Processor");
				sb.append("APPLY MODULE \"").append(processor).append("\" AS DataRedistributeProcessor"+group+"_").append(i).append(" ");

				// Parameters are written only for processors without a builder.
				if (processorList.get(i).isNull("Builder"))
				{
					List<Tuple> properties = null;
					if (!processorTuple.isNull("Properties"))
					{
						properties = processorTuple.getList("Properties");
						// get the properties
						// filter the internal fields from the properties
						// those starts with "internal.missingField." are internal used

						List<Tuple> parameters = new ArrayList<Tuple>();

						if((null != properties) && (0 < properties.size()))
						{
							for (Tuple t : properties)
							{
								// Internal missing-field entries are not module parameters. The
								// last loop turns them into added fields instead.
								if (!t.getString("name").startsWith("internal.missingField.")) {
									parameters.add(t);
								}							
							}
						}

						if ( 0 < parameters.size() )
						{
							int psize = parameters.size();
							sb.append("( ");

							for (int j = 0; j < psize; j++)
							{
								sb.append(parameters.get(j).getString("name")).append("='").append(parameters.get(j).getString("value")).append("'");
								// A comma goes between parameters, with none after the last one.
								if (j != psize-1)
								{
									sb.append(",");
								}
							}
							sb.append(" ) ");
						}
					}
				}

				sb.append(" FROM DataIn = out__Split_"+group+"_").append(i).append(" INTO DataOut = ToRemoteTable_"+group+"_").append(i).append("_Temp;\n");
			}

			// to transform the internal fields
			for (int i = 0; i < size; i++)
			{
				processorTuple = processorList.get(i);

				HashMap<String, String> localSchemaMap = new HashMap<String, String>();

				for (Tuple field : tableSchemas.get(tablename))
				{
					localSchemaMap.put(field.getString("Fieldname"), field.getString("Fieldtype"));
				}

				// handle the properties

				sb.append("SELECT ");
				sb.append("*");

				List<Tuple> properties = null;
				if (!processorTuple.isNull("Properties"))
				{
					properties = processorTuple.getList("Properties");
					if((null != properties) && (0 < properties.size()))
					{
						for (Tuple t : properties)
						{
							String tName = t.getString("name");
							// those starts with "internal.missingField." are internal used
							if (tName.startsWith("internal.missingField.")) {

								// For example, name "internal.missingField.Price" with value
								// "double" appends ", double() AS Price", adding Price as a null
								// of that type.
								tName = tName.substring("internal.missingField.".length());

								// add the missing field with a null value of its type
								String type = t.getString("value");
								sb.append(", ").append(type).append("() AS ").append(tName);
							}
						}
					}
				}



				// This last stage moves the module output from _Temp into the public stream that
				// carries the connection.
				sb.append(" FROM ToRemoteTable_"+group+"_"+i+"_Temp INTO ToRemoteTable_"+group+"_"+i+";\n");
			}
		}

		return sb.toString();
	}

	@Override
	public String filename() {
		// The generated file is named after the module name.
		return name;
	}
}
