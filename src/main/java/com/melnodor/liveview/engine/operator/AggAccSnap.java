package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulatorFactory;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;

/**
 * An LiveView internal operator for performing accumulator snapshots.
 */

public class AggAccSnap extends Operator implements Parameterizable
{
	private static final long serialVersionUID = 1347312245215L;
	private Logger logger;
	private String tableName;
	private String liveviewName;
	
	private String displayName = "Table Accessor Aggregate Accumulator";

	//The magic name for the user supplied predicate  
	private static final String PREDICATE_NAME = "_TaPredicateExpr";
	
	//The magic name for the user supplied list of aggregates  
	private static final String AGGEXPRS_NAME = "_AggExpr";

	//The magic name for the user supplied list of group by columns. 
	//This is a tuple field of type list(<string>).
	private static final String GROUPBY_NAME = "_TaGroupBy";
	
	//The magic name for the shard index. This is a tuple field of type integer
	private static final String SHARD_NUMBER_NAME = "_ShardNumber";
	
	//The magic name for the query id. This is a tuple field of type string.
	private static final String QUERY_ID_NAME = "CQSQueryID";
	
	//The magic name for the connection id. This is a tuple field of type string.
	private static final String CONNECTION_ID_NAME = "CQSConnectionID";	
	
	//Set up shadow operation.  This generates output data as well.
	private boolean shadowing;
	
	//The table accessor from which to get prepared queries. 
	private TableAccessor ta;
	
	//The parameter to pass into table accessor prepared queries. Tuple is foo+tuple(shard, connid, queryid).
	private Schema QueryParameter;
	
	//For LiveView queries, this tells us which aggregate input are IsCaseInsensitive=true. 
	private Schema caseInsensitiveSchema;
	
	//The table schema. Schema is description of underlying table without hidden fields (and without fields pruned by project). 
	private Schema tableSchema;

	//Size of the LRU map of prepared queries (keyed by predicate + agg + groupby).
	private int cacheSize;

	//The shared object key for (a shared LRUMap of) prepared queries.  This is set in the dataflow.
	private String partnerKey;

	//Input schema
	private Schema inputSchema;  

	//Operator output schemas
	private Schema outputSchema;  
	
	//Output tuples
	private Tuple outputTuple;
	
	//Shared object manager, see SB doc.
	private Operator.SharedObjectManager sharedMgr;
	
	//Used to re-direct result processing to dynamic accumulator
	private boolean dynamicUnderflow;
	
	//The maximum cache size
	private static final int MAX_QUERY_CACHE_SIZE = Util.getIntSystemProperty("liveview.accessorquery.max.cache.size", 1000);
	
	//Selects the alternative row consumption path that only logs failed adds.
	private static final boolean INC_POOR_PERFORMANCE = Util.getBooleanSystemProperty("liveview.agg.inc.poor", false);
	
	//The LRU prepared query cache. This is only used if partnerKey is not supplied
	private Map<String, PreparedQuery> qCache;
	
	//The LRU prepared query cache. This is used only if partnerKey is supplied
	private ShardedAccessorCache sharedAccessorCache = null;
	
	// Whether aggregate query underflows are forced for this table.
	private final boolean forceUnderflow;

	/**
	 * Constructor
	 */
	public  AggAccSnap() 
	{
		logger = this.getLogger();
		
		//Set display name
		setDisplayName(displayName);
		
		//For tooling (?)
		setShortDisplayName(this.getClass().getSimpleName());

		//Default to empty table name
		setTableName("");
		
		//Default value of the prepared query cache. Likely only used with partnerKey.
		setCacheSize(MAX_QUERY_CACHE_SIZE);
		
		//Defaut for shadowing, namely do not shadow.
		setDoShadowTables(false);
		
		//Set input and output port hints (?)
		setPortHints(1, 1); 
		
		// This is the global default. A per-container property overrides it. For container
		// "Orders" the property is liveview.dynamic.agg.force.underflow.orders.
		boolean forceUnderFlowDefault = Util.getBooleanSystemProperty("liveview.dynamic.agg.force.underflow.default", false);
		
		//Check for operator specific. 
		forceUnderflow = Util.getBooleanSystemProperty(String.format("liveview.dynamic.agg.force.underflow.%s", 
				getContainerName().toLowerCase()), 
				forceUnderFlowDefault);

	}
	
	/**
	 * Checks that predicate, agg, and group by fields are in the data stream.
	 */
	public void typecheck() throws TypecheckException 
	{
		//Check that there is an input port
		requireInputPortCount(1);  //Strict check for 1 input
		
		
		//Get a table accessor for the table name
		String table = getTableName();

		try 
		{
			//Get the table accessor
			ta = this.getTableAccessor(table);
		} 
		catch (StreamBaseException e) 
		{
			// A lookup failure is reported against the "tableName" property, so it points at the
			// configured name.
			throw new PropertyTypecheckException(this, "tableName",  
					MessageFormat.format("Table name \"{0}\" cannot be found", table), e);
		}
		
		//Get input schema parameter. There is always an input schema (never null at this point)
		inputSchema = getInputSchema(0);
		
		try 
		{
			//Check that _TaPredicateExpr is in input schema
			if(!inputSchema.hasField(PREDICATE_NAME))
			{
				throw new TypecheckException("Missing input field: " + PREDICATE_NAME);
			}
			else
			{
				//Check that it is type string
				inputSchema.getField(PREDICATE_NAME).checkType(CompleteDataType.forString());
			}
			
			//Check that _TaGroupBy is in input schema
			if(!inputSchema.hasField(GROUPBY_NAME))
			{
				throw new TypecheckException("Missing input field: " + GROUPBY_NAME);
			}
			else
			{
				//Check that it is type list(string)
				inputSchema.getField(GROUPBY_NAME).checkType(CompleteDataType.forList(CompleteDataType.forString()));
			}		
		} 
		catch (TupleException e) 
		{
			throw new TypecheckException(e);
		}
	
		// QueryParameter must be set before typecheck. Each of its fields must exist by name in
		// the input schema, because processTuple copies them across by name.
		Schema.Field[] fields = QueryParameter.getFields();

		for(int i = 0; i < fields.length; i++) 
		{
			//Name of query side parameter
	        String parameterName = fields[i].getName();
	
	        try 
	        {
	           //Check that parameter is in input schema
	           inputSchema.getField(parameterName);
	        } 
	        catch(TupleException e) 
	        {
	        	throw new PropertyTypecheckException(this, e.getMessage(), e);
	        } 
		}
		
		//Create output schema (and fields) 
		Schema.Field[] outputFields = {
                new Schema.Field(CONNECTION_ID_NAME, CompleteDataType.forString()),  //Set by CF
                new Schema.Field(QUERY_ID_NAME, CompleteDataType.forString()),  //Set by CF
                new Schema.Field("_MaxCQSShardSequenceNumber", CompleteDataType.forLong())  //From SharedAccessor after wrapping
				};
		
		// The output schema is fixed at the connection id, the query id and the max sequence
		// number, whatever the input carries.
		outputSchema = new Schema(null, outputFields);
		
		//Set output schema for port 0.
		setOutputSchema(0,  outputSchema);
		
		//Create query cache if need be.
		qCache = new LRUMap(cacheSize);
		
	}
	
	
	/**
     * Process a tuple on an input port, producing tuples possibly on multiple output ports.
     * Updates to SharedAccessor are made.
     * An aggregate accumulator is obtained, the prepared query run and the result set out.
     * 
     * @throws StreamBaseException In general
     */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException 
	{
        try {
            processTupleImp(inputPort, tuple);
        }
        catch(Throwable t) {
        	// Every failure, including Errors, is logged with the operator name and surfaces to
        	// the caller as a StreamBaseException.
        	logger.warn(getName(), t);
            throw new StreamBaseException(t);
        }
	}
	public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException 
	{
		//The query predicate if provided, possibly not
		String predicate;
		
		//Get query predicate, _TaPredicateExpr
		if(!tuple.isNull(PREDICATE_NAME))
		{
			predicate = tuple.getString(PREDICATE_NAME);
		}
		else
		{
			//Something that eval more or less always true.
			predicate = "true";
		}
		
		//Append a max aggregate expression that picks up the max
		//CQSShardSequenceNumber
		String aggExprs = tuple.getString(AGGEXPRS_NAME);

		//A simple test to see if the CQSShardSequenceNumber has been hijacked already.
		if(!aggExprs.contains("max(CQSShardSequenceNumber"))
		{
			// The added aggregate feeds the _MaxCQSShardSequenceNumber output field. The contains
			// check keeps it from being appended twice. For example, "sum(x) as s" becomes "sum(x)
			// as s, max(CQSShardSequenceNumber) as _MaxCQSShardSequenceNumber".
			aggExprs = Msg.format("{0}, max(CQSShardSequenceNumber) as {1}", aggExprs, "_MaxCQSShardSequenceNumber");
		}
		
		//From standard query
		String[] groupby;
		
		//Get the group by scalar list, _TaGroupBy
		if(!tuple.isNull(GROUPBY_NAME) &&
		   tuple.getList(GROUPBY_NAME).size() > 0 &&
		   tuple.getList(GROUPBY_NAME).get(0) != null
		)
		{
			// A group by is used only when the list is non-empty and its first element is
			// non-null. A null list, [] and [null] all aggregate without grouping.
			groupby = new String[tuple.getList(GROUPBY_NAME).size()];
			tuple.getList(GROUPBY_NAME).toArray(groupby);
		}
		else  //Aggregate over without a group by
		{
			groupby = new String[0];
		}

		// Key in cache is predicate, aggregate expression and group buy expression.
		// This key is shard agnostic 
		String pqKey = Msg.format("{0}-{1}-{2}", new Object[]{predicate, aggExprs, Util.toString(groupby)});
		
		//See if we have prepared query
		PreparedQuery pq;
		
		//If we don't have a private prepared query cache, use the shared accessor cache, else use the private one.
		if(qCache == null)
		{
			// qCache is null only when a partner key selected the shared cache. That cache's getPQ
			// is synchronized because several operators share it.
			pq = sharedAccessorCache.getPQ(pqKey, tuple, predicate);
		} 
		else
		{
			//Look for PQ in local cache
			pq = qCache.get(pqKey);

			if(pq == null)
			{
				try
				{
					//Create new prepared query
					pq = makeAggPreparedQuery(tuple, predicate);
					
					//Cache it
					qCache.put(pqKey, pq);
				}
				catch(StreamBaseException e)
				{
					throw e;
				} 
			}
		}
		
		//Reset locks if any detected
		dynamicUnderflow = false;
		
		//Save off key
		String SID = tuple.getString(CONNECTION_ID_NAME);
		String QID = tuple.getString(QUERY_ID_NAME);

		// The default shard string.
		String shardString = "Unknown";
		
		//Create accumulator to run query.
		AcessoryQueryRowConsumer rc;
		
		// Building the row consumer calls getAccumulator. That call may set dynamicUnderflow and
		// return an accumulator that is already locked, so everything below depends on it
		// happening after the flag was cleared.
		try
		{
			//Extract the shard number the query slice is holding.
			int shardNum = tuple.getInt(SHARD_NUMBER_NAME);
			
			//The shard number as a string.
			shardString = Integer.toString(shardNum);
			
			//Create a row consumer with  a specified aggregate accumulator.
			rc = new AggregateAccumulatorRowConsumer(shardNum, SID, QID, aggExprs, groupby);
		}
		catch(StreamBaseException e)
		{
			logger.debug(String.format("Query %s:%s:%s", SID, QID, shardString), e);
			throw e;
		}
		catch(Exception e)
		{
			logger.debug(String.format("Query %s:%s:%s", SID, QID, shardString), e);
			throw new StreamBaseException(e);
		}
		
		// Keep track of the dirty keys during underflows.
		Collection<DataClassBase> dirtyKeys = null;

		// On this path getAccumulator found an existing accumulator for this shard, connection and
		// query, and has already locked it. The keys that are dirty now are saved before reset so
		// they can be flagged again after the re-query. With no group by, dirtyKeys stays null.
		if(dynamicUnderflow)
		{
			//Sanity: the accumulator must be locked at this point
			assert(rc.getAggAcc().isLocked());
			
			try
			{
				//With a group by, remember the currently dirty keys.
				if(groupby.length != 0) 
				{
					dirtyKeys = new HashSet<DataClassBase>(rc.getAggAcc().getDirtyKeys());
				}
				//Else dirty keys is null.
 			
				//Collection of underflowing keys.
				Collection<DataClassBase> uks = rc.getAggAcc().getUnderflowingKeys();
				// When underflow is forced, finding no underflowing keys is expected, so no
				// warning is logged.
				if(!forceUnderflow && uks == null)
				{
					logger.warn(String.format("Query %s:%s:%s Was an underflow, but no underflow keys found: %s", SID, QID, shardString, getTableName()));
				}

				//Set dirty keys up to include underflowing. Without a group by, the whole
				//accumulator is marked dirty after the re-query instead.
				if(uks != null && dirtyKeys != null)
				{
					//Note if the dirty key was already in the list as this could lead to dupes
					for(DataClassBase uk : uks)
					{
						// add returns false if the key was already dirty. That case is only
						// logged, because a set holds each key once.
						if(!dirtyKeys.add(uk))
						{
							logger.debug(Msg.format("Dirty list already had underflow key: {0}", new Object[]{rc.getAggAcc().getKeyTuple(uk)}));
						}
					}
				}
				
				//The underflow keys have been dirtyfied, now clear all values.
 				rc.getAggAcc().reset();
			}
			catch(Throwable t)
			{
				// Any failure while collecting keys or resetting releases the lock taken in
				// getAccumulator and fails the query, which does not run.
				rc.getAggAcc().unlock();
				throw new StreamBaseException(t);
			}
		}

		// Argument tuple. This is shard independent.
		CompiledTuple ct = pq.createArgumentTuple();

		//Copy field only if they are part of the query.
		Schema.Field[] fields = QueryParameter.getFields();
		// Copying by name relies on the check in typecheck that each parameter field exists in the
		// input schema.
		for(int i = 0; i < fields.length; i++)
		{
			//Name of query side parameter
	        String parameterName = fields[i].getName();

	        //Copy from "user tuple with foo, connid, queryid and shard" to "query compiled tuple with foo".
	        ct.setField(parameterName, tuple.getField(parameterName));
		}
		
		
		try 
		{
			//Lock accumulator on full state reset.
			if(!dynamicUnderflow)
			{
				// A newly created accumulator is locked here. On underflow it is already locked,
				// and locking it a second time is skipped.
				rc.getAggAcc().lock();
			}

			//Execute query with accumulator and shard number.
			pq.execute(ct, rc);
		}
		catch(Throwable t)
		{
			logger.warn(String.format("Query %s:%s:%s", SID, QID, shardString), t);

			//Do not care about the partial results.
			throw new StreamBaseException(t);
		} 
		finally
		{
			//On underflow, restore the dirty flags of the affected keys
            if(dynamicUnderflow) 
            {
            	// The dirty state left by the re-query is replaced with the set captured before
            	// the reset. Only the saved keys, plus any underflowing ones, end up flagged.
            	rc.getAggAcc().clearAllDirtyFlags();

            	//If dirty keys set, the group-by is not zero-length
            	if(dirtyKeys != null)
            	{
        			for(DataClassBase dcb : dirtyKeys)
        			{
        				rc.getAggAcc().markDirty(dcb);
        			}
            	}
            	//If dirty keys set to null, the groupby length is 0.
            	else
            	{
            		if(groupby.length == 0) //Aggregate no-group-by
            		{
            			//If there were no group by keys, there can't be any dirty group keys
            			assert(!rc.getAggAcc().hasGroupBy()) : this;
            			// With no group by there is a single aggregate row, so the whole
            			// accumulator is flagged dirty.
            			rc.getAggAcc().markDirty();
            		}
            		else
            		{
            			logger.warn(Msg.format(
            					"Expected a zero groupby list, but got: {0} for {1} {2} {3}",  
            					new Object[]{
            					groupby.length,
            					tuple.getInt(SHARD_NUMBER_NAME),
            					tuple.getString(CONNECTION_ID_NAME),
            					tuple.getString(QUERY_ID_NAME)})
            					);
            		}
            	}
            }
            
			// This is always reached. It balances either the lock in getAccumulator or the one
			// just above.
			rc.getAggAcc().unlock();
		}
		
		//If not shadowing, do not send the updates out
		if (!shadowing) 
		{
			return;
		}

		//Nothing is sent out on underflow
		if(dynamicUnderflow)
		{
			return;
		}

		// Output the results
		Iterable<Tuple> results;
		// Dirty values are read under the lock so a competing thread cannot change them mid-read.
		try
		{
			rc.getAggAcc().lock();
			results = rc.getAggAcc().getDirtyValues();
		}
		finally
		{
			rc.getAggAcc().unlock();
		}

		//For each result...
		for (Tuple t : results) 
		{
			//Set the connection id of the shadow table. These input fields
			//that are projected out.
			//The outputTuple persists.
            outputTuple.setString(CONNECTION_ID_NAME, tuple.getString(CONNECTION_ID_NAME));
            
            //Do the same with the query ID.
            outputTuple.setString(QUERY_ID_NAME, tuple.getString(QUERY_ID_NAME));
            // Every result row carries this field because of the max aggregate appended to
            // aggExprs.
            outputTuple.setLong("_MaxCQSShardSequenceNumber", t.getLong("_MaxCQSShardSequenceNumber"));
            
			// outputTuple is one reused instance. All three fields are overwritten before each
			// send, and one tuple goes out per dirty row.
			sendOutput(0, outputTuple);
		}
 	}

	/**
	 * Create a prepared query from parameters.
	 * @param tuple The input tuple
	 * @param predicate The user applied predicate
	 * @throws StreamBaseException In general
	 */
	private PreparedQuery makeAggPreparedQuery(Tuple tuple, String predicate) throws StreamBaseException
	{
		try
		{
			// Only the predicate and QueryParameter go into the prepared query. Aggregation and
			// grouping happen in the row consumer, even though they are part of the cache key.
			return ((TableAccessorImpl)ta).prepare(predicate, QueryParameter);
		}
		catch(StreamBaseException e)
		{
			throw e;
		} 
		catch(Exception e)
		{
			throw new StreamBaseException(e);
		}
	}

	/**
	 * An interface that that along aggregate accumulator and a row count to the RowConsumer.
	 */

	interface AcessoryQueryRowConsumer extends RowConsumer
	{
		//Get the row count after return from query
		int getReturnedCount();
		
		//Get the enclosed accumulator
		DynAggregateAccumulator getAggAcc();
	}
	
	/**
	 * Row consumer that both consumes rows as delivered by query and keeps track of how many
	 * were sent. Row aggregation are done by specifid accumulator.
	 */
	class AggregateAccumulatorRowConsumer implements AcessoryQueryRowConsumer
	{
		//The encapsulated aggregate accumulator.
		final DynAggregateAccumulator aggAcc;
		
		//How many rows are returned
		private int rowCount;
		
	    @Override
	    public DynAggregateAccumulator getAggAcc() 
	    {
	    	return aggAcc;
	    }

		/**
		 * Constructor. Creates the accumulator.
		 * @param shardNumber
		 * @param connectionID
		 * @param queryID
		 * @param aggExprs
		 * @param groupByExprs
		 * @throws Exception
		 */
		public AggregateAccumulatorRowConsumer(int shardNumber,
										String connectionID,
										String queryID,
										String aggExprs,
										String[] groupByExprs
										) throws Exception
		{
			//Create and register accumulator
			aggAcc = getAccumulator(shardNumber, connectionID, queryID, aggExprs, groupByExprs);
			
			//Reset row count
			rowCount = 0;
		}
		
		/**
		 * Consume a row, possible more than once.
		 * Two different implementations: one only logs failed adds, the other logs and rethrows.
		 */
		public void consume(Tuple row) throws StreamBaseException 
		{
			// On this path a failed add is only logged. The row is still counted and the query
			// keeps going.
			if(INC_POOR_PERFORMANCE)
			{
				try
				{
					aggAcc.add(row);
				}
				catch(Exception e)
				{
					logger.warn(getName(), e);
				}
			}
			else
			{
				DataClassTupleBase dcTuple = null;
				// On this path any add failure is logged and rethrown, which ends the query
				// execution. rowCount advances only for rows that were added.
				try
				{
					aggAcc.add(row);
				}
				catch(Throwable t)
				{
					logger.warn(getName(), t);
					
					//The debug string is the DBC Schema as DBC is generated from table.
					String humanString = dcTuple == null ? 
							"Unknown.  Cast falied -- DataClassTupleBase from " + row.getClass().getName()
							:
							dcTuple.getSchema().toHumanString();
					
					// The placeholder numbers do not follow argument order. {0} is the row schema,
					// {1} the table schema, {2} the row count and {3} the DBC schema.
					logger.warn(Msg.format("Row {2} consumer: row Schema: {0}, DBC schema{3}, table schema {1}", 
							new Object[]{
							row.getSchema().toHumanString(), //Source Tuple schema
							ta.getSchema().toHumanString(), //The table schema
							rowCount, 
							humanString //DBC schema
							}));
					
					
					//Resend the exception
					throw new StreamBaseException(t);
				}	
			}
			++rowCount;
		}

		@Override
		public int getReturnedCount() 
		{
			return rowCount;
		}
	}

	/**
	 * Get accumulator to populate with query.  Aggregate is uniquely identified
	 * by Shard:SID:QID.
	 * 
	 * @param shardNumber
	 * @param connectionID
	 * @param queryID
	 * @param aggExprs
	 * @param groupByExprs
	 * @return the new or shared accumulator
	 * @throws ClassNotFoundException 
	 * @throws StreamBaseException 
	 */
	private DynAggregateAccumulator getAccumulator(int shardNumber,
									String connectionID,
									String queryID,
									String aggExprs,
									String[] groupByExprs
									) throws ClassNotFoundException, StreamBaseException
	{
		//Get key and look for overlapping query.
		String saKey = AggAccUtil.getSharedAccumulatorKey(shardNumber, connectionID, queryID);

		//Look for accumulator
		SharedAccumulator sharedAcc = (SharedAccumulator) sharedMgr.getSharedObject(saKey);

		// The key is built from shard, connection id and query id. A later tuple for the same
		// query slice finds the registered accumulator instead of creating one.
		DynAggregateAccumulator aggAcc;

		//If not found...
		if (sharedAcc == null)
		{
			//Create accumulator for query where flag is true.
			try
			{
                // caseInsensitiveSchema must be non-null here. Its field names are passed to the
                // factory only when there is at least one.
                if (caseInsensitiveSchema.getFieldCount()>0) {
                    List<String> caseInsensitiveFieldNames = Arrays.asList(caseInsensitiveSchema.getFieldNames());
                    
                    //Create accumulator that maps case of table to mixing of case in aggExprs
                	aggAcc = DynAggregateAccumulatorFactory.create(
                			liveviewName, 
                			aggExprs, 
                			groupByExprs, 
                			tableSchema,
                			((TableAccessorImpl)ta).getPhysicalSchema(),  //Remove hidden columns
                			caseInsensitiveFieldNames
                			);
                } 
                else 
                {
                	// Without case-insensitive fields, the accumulator is built from the table and
                	// physical schemas alone.
                	aggAcc = DynAggregateAccumulatorFactory.create(
                			liveviewName, 
                			aggExprs,
                			groupByExprs, 
                			tableSchema,
                			((TableAccessorImpl)ta).getPhysicalSchema() //Remove hidden columns
                			);
                }
        		
                //Add to shared mapping
    			sharedMgr.registerSharedObject(
    				saKey,  //Dynamic key based on Shard, SID and QID. 
    				new SharedAccumulator(aggAcc)
    			);
			}
			catch(StreamBaseException e)
			{
				// Factory or registration failures are logged at debug level and rethrown as
				// StreamBaseException. Nothing is registered under saKey in that case.
				logger.debug(getName(), e);
				throw e;
			}
			catch(Exception e)
			{
				logger.debug(getName(), e);
				throw new StreamBaseException(e);
			}
		}
		else  //Found
		{
			//The result is background update.
			dynamicUnderflow = true;

			//Get next state
			aggAcc = sharedAcc.getValue();

			//Prevent any competing thread from messing the results.
			aggAcc.lock();
		}
		
		return aggAcc;
	}
	
	/**
	 * From Operator, called after command has been typechecked.
	 */
	@Override
	public void init() throws StreamBaseException 
	{
		super.init();

		//Input schema
		inputSchema = getInputSchema(0);
		
		//Output schema
		outputSchema = getOutputSchema(0);
        
		//Create a tuple to hold shadow table values
		outputTuple = outputSchema.createTuple();
		
		// The shared object manager is needed by getAccumulator whether or not a partner key is
		// set.
		sharedMgr = getRuntimeEnvironment().getSharedObjectManager();
        
        // If a query cache is shared amongst AggAccSnap operators
        if (!Util.isEmpty(partnerKey))
        {
        	// The first operator started with a given partnerKey creates and registers the cache.
        	// Operators that start later with the same key reuse it.
        	sharedAccessorCache = (ShardedAccessorCache)sharedMgr.getSharedObject(partnerKey);
        	if (sharedAccessorCache == null)
        	{
        		sharedAccessorCache = new ShardedAccessorCache(cacheSize);
        		sharedMgr.registerSharedObject(partnerKey, sharedAccessorCache);
        	}
        }
        else
        {
    		// Without a partner key, each operator keeps its own private LRU cache of prepared
    		// queries.
    		qCache = new LRUMap(cacheSize);
        }
        
        // Logged once at init so a forced underflow setting shows up in the container log.
        if (forceUnderflow)
        {
        	logger.info(String.format("Table %s is forcing aggregate query underflows", getContainerName()));
        }
	}

	public void shutdown() {}


	//Getters and setters for parameters
	
	public void setTableName(String tableName) 
	{
		this.tableName = tableName;
	}
	
	public String getTableName() 
	{
		return this.tableName;
	}
	
	public void setLiveviewName(String name) 
	{
		this.liveviewName = name;
	}

	public String getLiveviewName() 
	{
		return this.liveviewName;
	}
	
	public void setDoShadowTables(boolean shadow) 
	{
		this.shadowing = shadow;
	}
	
	public boolean getDoShadowTables() 
	{
		return this.shadowing;
	}

	public void setCacheSize(int size)
	{
		this.cacheSize = size;
	}
	
	public int getCacheSize()
	{
		return cacheSize;
	}
	
	public void setSharedCachePartner(String partnerKey)
	{
		this.partnerKey = partnerKey;
	}
	
	public String getSharedCachePartner()
	{
		return partnerKey;
	}

	/**
	 * Set real parameter for aggregate. Schema does not contain hidden or pruned columns.
	 * 
	 * @param QueryParameter
	 */
	public void setQueryParameter(Schema QueryParameter)
	{
		this.QueryParameter = QueryParameter;
	}

	public Schema getQueryParameter()
	{
		return QueryParameter;
	}
	
	/**
	 * Get supplied set of string fields that should be case insensitive.
	 * 
	 * @return Schema
	 */
	public Schema getCaseInsensitive()
	{
		return caseInsensitiveSchema;
	}
	
	/**
	 * Set case insensitive fields.. 
	 * @param ci Schema containing all string fields
	 */
	public void setCaseInsensitive(Schema ci)
	{
		this.caseInsensitiveSchema = ci;
	}
	
	/**
	 * Get supplied set of fields for the aggregation table..
	 * 
	 * @return Schema
	 */
	public Schema getTableSchema()
	{
		return tableSchema;
	}
	
	/**
	 * Set tablefields.. 
	 * @param tableSchema Schema containing all of the fields of the base table
	 */
	public void setTableSchema(Schema tableSchema)
	{
		this.tableSchema = tableSchema;
	}
	
	/**
	 *
	 * A shared LRU cache for accessor prepared queries
	 *
	 */
	
	public class ShardedAccessorCache implements SharedObject
	{
		private LRUMap sCache;
		
		public ShardedAccessorCache(int cachSize) 
		{
			// Once cachSize entries are held, adding a new key evicts the least recently used
			// prepared query.
			sCache = new LRUMap(cachSize);
		}

		/**
		 * This is synchronized because one instance is shared by every operator registered under
		 * the same partner key. The lookup and the insert happen as one step.
		 */
		public synchronized PreparedQuery getPQ(String pqKey, Tuple tuple, String predicate) throws StreamBaseException
		{
			//Look for prepare query
			PreparedQuery pq = (PreparedQuery)sCache.get(pqKey);
			if(pq != null)
			{
				return pq;
			}
			else
			{
				//Create new query
				pq = makeAggPreparedQuery(tuple, predicate);
				
				//Put into cache
				sCache.put(pqKey, pq);

			}
			
			return pq;
		}
		
		public boolean putPQ(String pqKey, PreparedQuery pq)
		{
			// Returns true only when no entry was stored under pqKey before.
			return sCache.put(pqKey, pq) == null;
		}
		
		public void resumeObject() throws StreamBaseException { }
		public void shutdownObject() throws StreamBaseException { }
		public void startObject() throws StreamBaseException { }
		public void suspendObject() throws StreamBaseException { }
	}
}
