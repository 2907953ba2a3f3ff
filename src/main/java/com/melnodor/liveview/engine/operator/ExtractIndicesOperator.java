package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.functions.QueryPlanFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.RewritePredicateCaseInsensitive;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * This is the core piece of query planning. It analyzes a data query and comes
 * up with a list of viable index plans for the SQL predicate that does the
 * filtering.
 */
public class ExtractIndicesOperator extends Operator implements Parameterizable {

	public static final long serialVersionUID = 1306254777998L;

	/**
	 * Lets tests set the output schema without typecheck; init replaces it with the schema set in
	 * typecheck.
	 */
	public void testSetOutputSchema(Schema s) {
		this.outputSchema = s;
	}

	/**
	 * Constant defination of a tuple field name The field which specifies the
	 * maximum number of records to return
	 */
	public static final String MAX_RECORDS_LIMIT = "_MaxRecordsLimit";

	/**
	 * Constant defination of a tuple field name The field which specifies the
	 * predicate
	 */
	public static final String PREDICATE_FIELD_NAME = "_PredicateExpr";

	/**
	 * The field which specifies the table type
	 */
	public static final String TABLE_TYPE_FIELD_NAME = "TableType";

	/**
	 * The field which specifies the table name
	 */
	public static final String TABLE_NAME_FIELD_NAME = "Tablename";

	/**
	 * The field which specifies the table schema
	 */
	public static final String SCHEMA_DEFINITION_LIST_FIELD_NAME = "SchemaDefinationList";

	/**
	 * A list of indices on the schema of the table.
	 */
	public static final String INDICES_LIST_FIELD_NAME = "IndicesList";

	/**
	 * The field which specifies the table index
	 */
	public static final String INDICES_FIELD_NAME = "Indices";

	/**
	 * Constant defination of a tuple field name The field which specifies
	 * current Index
	 */
	public static final String PLAN_NAME = "_IndexName";

	/**
	 * Constant defination of a tuple field name The field which specifies the
	 * field name in SchemaDefinitionTuple
	 */
	public static final String TABLE_SCHEMA_NAME_FIELD_NAME = "name";

	/**
	 * Constant defination of a tuple field name The field which specifies whether
	 * current field is case insensitive
	 */
	public static final String TABLE_SCHEMA_ISSENSITIVE_FIELD_NAME = "IsCaseInsensitive";

	/**
	 * Constant defination of a tuple field name The field which specifies the
	 * field type in SchemaDefinitionTuple
	 */
	public static final String TABLE_SCHEMA_TYPE_FIELD_NAME = "type";

	/**
	 * Constant defination of a output field name The field which specifies the
	 * CQSQueryID
	 */
	public static final String CQSQUERYID_NAME = "CQSQueryID";

	/**
	 * Constant defination of a output field name The field which specifies the
	 * CQSConnectionID
	 */
	public static final String CQSCONNECTIONID_NAME = "CQSConnectionID";

	/**
	 * The field which specifies the command which can be "snapshot",
	 * "continuous", or "delete"
	 */
	public static final String COMMAND_FIELD_NAME = "_Command";

	/**
	 * A field used for specifying how the records will be grouped.
	 */
	public static final String GROUP_BY_NAME = "_GroupBy";

	/**
	 * A field used for specifying the aggregate functions
	 */
	public static final String AGG_EXPR_NAME = "_AggExpr";

	// Constant values indicate the Query type
	public static final int QS_COMMAND_DELETE = 5;
	public static final int QS_COMMAND_SNAPSHOT = 1;
	public static final int QS_COMMAND_CONTINUOUS = 3;

	/* Extract Time Window parameters */
	public static final String TIME_WINDOW_QUERY_TIMESTAMP_FIELD = "_TimestampField";
	public static final String TIME_WINDOW_QUERY_WINDOW_START = "_WindowStartTimeExpr";
	public static final String TIME_WINDOW_QUERY_WINDOW_END = "_WindowEndTimeExpr";

	// Private data

	/** The maximum number of unique plans to generate for continuous queries. */
	private final int MAX_NUMBER_OF_UNIQUE_PLANS = Util.getIntSystemProperty(
			"liveview.query.unique.plans", 100);

	/**
	 * The maximum number of plans that will be considered for continuous
	 * queries. If this limit is exceeded no plans will be considered and the
	 * query will be treated as a tablescan.
	 */
	private final int MAX_NUMBER_OF_PLANS = Util.getIntSystemProperty(
			"liveview.query.max.plans", 500);

	/**
	 * Read once per instance; defaults to true.
	 */
	private final boolean ENABLE_CONTINOUS_PLANNING = Util
			.getBooleanSystemProperty(
					"liveview.query.enable.continuous.plans", true);

	/** The schema for the aggregation expressions field. */
	private Schema RESULT_SCHEMA;

	// Field names of the aggregation result schema
	private static final String STATE_INIT_NAME = "init";
	private static final String STATE_INCR_NAME = "incr";
	private static final String STATE_DECR_NAME = "decr";
	private static final String STATE_AGG_NAME = "result";
	private static final String STATE_MERGE_NAME = "combine";
	private static final String STATE_COUNT_NAME = "count";
	private static final String RESULT_SCHEMA_NAME = "resultSchemaJSON";

	// Timed view constants
	private static final String AGG_EXPRESSIONS_NAME = "_AggExpressions";
	private static final String ANALYZED_EXPRS_NAME = "AnalyzedExpr";

	// ********************************************************************************
	// Job description
	// ********************************************************************************

	/** Name of the table */
	private String tablename;
	private ArrayList<Set<String>> predefinedIndices;
	private List<List<String>> indexList;
	private HashSet<String> caseInsensitiveColumn;
	private HashMap<String, String> tableSchemaTypeLookupMap;

	private String tableType = null;
	private Schema tableSchema = null;

	/** The logger for this class */
	private Logger logger;
	private LogLevel logLevel;

	private String displayName;
	private int inputPorts;

	// ********************************************************************************
	// Operator Runtime Variables
	// ********************************************************************************

	private Schema[] schemas;
	private Schema outputSchema;

	// ********************************************************************************
	// Operator Business Logic
	// ********************************************************************************

	// CONSTRUCTOR
	public ExtractIndicesOperator() {
		this.displayName = "ExtractIndices";
		this.inputPorts = 2;

		this.logger = getLogger();
		setLogLevel(LogLevel.INFO);

		setPortHints(inputPorts, 1);
		setDisplayName(this.displayName);
		setShortDisplayName(this.getClass().getSimpleName());
		this.predefinedIndices = new ArrayList<Set<String>>();
		this.caseInsensitiveColumn = new HashSet<String>();
		this.tableSchemaTypeLookupMap = new HashMap<String, String>();
		this.indexList = new ArrayList<List<String>>();
	}

	// Typecheck code goes here
	public void typecheck() throws TypecheckException {
		// Requiring 2 inputs port for the two Inputstream
		requireInputPortCount(this.inputPorts);

		// Parsing the schema for the statistics JSON field.
		try {
			// Eight string fields in the order of the arguments, with "agg" fifth.
			this.RESULT_SCHEMA = ExprUtil
					.parseSchema(Msg
							.format("({0} string, {1} string, {2} string, {3} string, {4} string, {5} string, {6} string, {7} string)",
									STATE_AGG_NAME, STATE_INIT_NAME,
									STATE_INCR_NAME, STATE_DECR_NAME,
									"agg", STATE_COUNT_NAME,
									STATE_MERGE_NAME, RESULT_SCHEMA_NAME));

		} catch (SSQLException e) {

			// Give up on the analyze aggregates business
			throw new TypecheckException(e);
		}

		// Input ports:
		// 0 - The query predicate expression
		// 1 - Table configurations

		// Collect the input schemas
		this.schemas = new Schema[this.inputPorts];
		for (int i = 0; i < this.schemas.length; i++) {
			this.schemas[i] = getInputSchema(i);
		}

		// Passthrough schema
		Schema.Field[] outputFields;
		// One slot more than port 0 for the _IndexName field, which is always last.
		outputFields = new Schema.Field[this.schemas[0].getFieldCount() + 1];
		for (int i = 0; i < this.schemas[0].getFieldCount(); i++) {
			outputFields[i] = this.schemas[0].getField(i);
		}
		outputFields[this.schemas[0].getFieldCount()] = new Schema.Field(
				PLAN_NAME, "The name of best index to use",
				CompleteDataType.forString());

		this.outputSchema = new Schema(null, outputFields);
		setOutputSchema(0, this.outputSchema);

	}

	// Actuall execution code goes here.
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {
		// tableSchema is null until a port-1 configuration tuple arrives, and both continuous
		// planning and the case-insensitive rewrite read it. Each port-0 tuple produces one output
		// per continuous plan, or one tablescan output.
		String predicate = null;
		String cqsQueryID = null;
		String cqsConnectionID = null;

		try {
			// Table configuration tuple
			if (1 == inputPort) {
				setTableInformation(tuple);
			} else if (0 == inputPort) {
				if (!tuple.isNull(CQSCONNECTIONID_NAME))
					cqsConnectionID = tuple.getString(CQSCONNECTIONID_NAME);

				if (!tuple.isNull(CQSQUERYID_NAME))
					cqsQueryID = tuple.getString(CQSQUERYID_NAME);

				checkIndexforTimeField(tuple, indexList);
				// These steps edit the input tuple in place and must run before the copy into out
				// below, or their changes are lost.
				processAggregateExpr(tuple);

				if (!tuple.isNull(PREDICATE_FIELD_NAME)) {
					predicate = tuple.getString(PREDICATE_FIELD_NAME);
				}

				int command = tuple.getInt(COMMAND_FIELD_NAME);
				String newPredicate;
				// Null, empty and "true" predicates (in any case) all become the literal "true".
				// Otherwise the predicate is rewritten only when the table has case-insensitive
				// columns.
				if (predicate == null || Util.isEmpty(predicate)
						|| "true".equalsIgnoreCase(predicate)) {
					newPredicate = "true";
				} else {
					if (!caseInsensitiveColumn.isEmpty()) {
						newPredicate = RewritePredicateCaseInsensitive
								.rewritePredicate(predicate,
										caseInsensitiveColumn, tableSchema
												.createTuple(), tablename);
					} else
						newPredicate = predicate;
				}

				// Written back to the input so that the copy below carries the rewritten
				// predicate.
				tuple.setString(PREDICATE_FIELD_NAME, newPredicate);

				// Passthrough
				// Copy the input fields to the output tuple
				Tuple out = outputSchema.createTuple();
				// Copies by position. typecheck makes the output schema the port-0 fields in the
				// same order, with _IndexName last.
				for (int k = 0; k < tuple.getSchema().getFieldCount(); k++) {
					out.setField(k, tuple.getField(k));
				}

				HashSet<String> allPossibleIndexElementSet = new HashSet<String>();
				HashSet<List<String>> allPossibleIndexSet = new HashSet<List<String>>();

				List<Tuple> equalityIndexes = null;
				List<IndexKeyPairs> continuousPlans = null;

				// Snapshot and delete commands skip planning and always take the tablescan path,
				// as do all commands when liveview.query.enable.continuous.plans is false.
				if (ENABLE_CONTINOUS_PLANNING
						&& command != QS_COMMAND_SNAPSHOT
						&& command != QS_COMMAND_DELETE) {
					try {
						// A StreamBaseException from either planning call is logged and leaves
						// continuousPlans null, which forces tablescan.
						equalityIndexes = QueryPlanFunction
								.findEqualityIndexes(newPredicate,
										tableSchema.createTuple(), indexList,
										MAX_NUMBER_OF_PLANS);
						// Collect the distinct indexes used by the equality matches
						for (Tuple ei : equalityIndexes) {
							if (!ei.isNull("index"))
								allPossibleIndexSet.add(ei.getList("index"));
						}
						List<QueryPlanFunction.Plan> rawPlans = QueryPlanFunction.plan(
								newPredicate, this.tableSchema, indexList,
								MAX_NUMBER_OF_PLANS);

						continuousPlans = this.getContinuousPlans(rawPlans,
								equalityIndexes);

						// Get index element set if there are more than one
						// index plan, each parameters will be used only once.
						for (IndexKeyPairs cp : continuousPlans) {
							// Collects every key used by any plan, so each output can clear all of
							// them before setting its own.
							for (KeyValuePairs kvp : cp.kp) {
								allPossibleIndexElementSet.add(kvp.k);
							}
						}

						logDebug(Msg
								.format(
										"CQSConnectionID: {4} CQSQueryID: {5} Predicate rewritten: \"{0}\" plans: {1}, unique plans: {2}{3}",
										newPredicate, rawPlans.size(),
										continuousPlans.size(),
										(continuousPlans.size() > MAX_NUMBER_OF_UNIQUE_PLANS) ? " Unique limit exceeded"
												: "", cqsConnectionID,
										cqsQueryID));

					} catch (StreamBaseException e) {
						// ignoring these errors for continuous queries.
						// Just revert to tablescan.
						logInfo(Msg
								.format(
										"CQSConnectionID: {2} CQSQueryID: {3} Predicate rewritten: \"{0}\" exceeded plan limit: {1}",
										newPredicate, MAX_NUMBER_OF_PLANS,
										cqsConnectionID, cqsQueryID));

					}
				}

				// If there are more than one index plan, then tablescan will be
				// used. This is because different concurrent queries
				// might use different index and return same record twice.
				if (continuousPlans != null && !continuousPlans.isEmpty()
						&& continuousPlans.size() < MAX_NUMBER_OF_UNIQUE_PLANS
						&& allPossibleIndexSet.size() == 1) {
					// Reached only with fewer than MAX_NUMBER_OF_UNIQUE_PLANS plans (exactly the
					// limit falls back) and with every equality match on a single index. Otherwise
					// the single tablescan tuple below is sent.
					boolean sentSnapshot = false;
					for (int i = 0; i < continuousPlans.size(); i++) {

						// Reset all index element value as null. So we'll not
						// use previous values.
						for (String aIndexElement : allPossibleIndexElementSet) {
							// out is reused for every plan, so flags and values left by the
							// previous plan are cleared first. Each key needs a boolean field of
							// the same name and a "<key>_Value" field in the port-0 schema.
							out.setNull(aIndexElement + "_Value");
							out.setField(aIndexElement, false);
						}

						IndexKeyPairs ikp = continuousPlans.get(i);

						out.setString(PLAN_NAME, ikp.index);

						for (KeyValuePairs keyValuePair : ikp.kp) {
							// The "null" marker from getContinuousPlans leaves the _Value field
							// null while the key flag is still set.
							if (!"null".equalsIgnoreCase(keyValuePair.v)) {
								out.setField(keyValuePair.k + "_Value",
										keyValuePair.v);
							}
							out.setField(keyValuePair.k, true);
						}
						// Only the first plan tuple keeps the incoming command. Every later one is
						// sent as continuous, so at most one snapshot is requested per query.
						if (sentSnapshot)
							out.setInt(COMMAND_FIELD_NAME, QS_COMMAND_CONTINUOUS);
						logDebug(Msg.format("Sending query: {0}", out
								.toString(true)));
						this.sendOutput(0, out);
						sentSnapshot = true;
					}
				} else {
					out.setString(PLAN_NAME, "inst_Tablescan");
					logDebug(Msg.format("Sending query: {0}", out
							.toString(true)));
					this.sendOutput(0, out);
				}
			}

		} catch (Exception e) {
			logger
					.warn(Msg.format(
							"{0}: CQSConnectionID: {1} CQSQueryID: {2}",
							getName(), cqsConnectionID, cqsQueryID), e);
			throw new StreamBaseException(e);
		}
	}

	// This calculates the Continuous planning and creates an index name
	private List<IndexKeyPairs> getContinuousPlans(List<QueryPlanFunction.Plan> plans,
			List<Tuple> equalityIndexes) throws StreamBaseException {

		// Returns an empty list when there are no raw plans; the caller's empty check then sends
		// the query to tablescan. Plans whose index has no new equality match are dropped, so the
		// result can also be empty.
		if (plans.isEmpty())
			return new ArrayList<IndexKeyPairs>();

		List<IndexKeyPairs> uniquePlans = new ArrayList<IndexKeyPairs>();

		Map<List<String>, List<List<String>>> valuesUsed = new HashMap<List<String>, List<List<String>>>();

		for (QueryPlanFunction.Plan p : plans) {
			List<String> indexFields = p.index;

			// Skip over the CQSInternal index if present
			if (indexFields == null || indexFields.get(0).equals("CQSInternalID")) {
				// Plans on the CQSInternalID key registered in setTableInformation never become
				// continuous plans.
				continue;
			}

			// Field names are joined without a separator, e.g. [lower(Sym), Qty] gives
			// "Inst_SymQty". The tablescan fallback uses the lowercase "inst_Tablescan".
			String indexName = "Inst_";
			for (String s : indexFields) {
				s = stripLower(s);
				indexName += s;
			}

			Tuple equalityTuple = null;
			boolean meaningIndex = false;

			// equalityTuple is read below only when meaningIndex is true, which is set right
			// before a break, so it then holds the matching tuple. A compare list already recorded
			// for this index yields no plan; new compare values on the same index yield another
			// plan.
			for (Tuple t : equalityIndexes) {
				equalityTuple = t;
				if (t.getList("index").equals(indexFields)) {
					if (!valuesUsed.containsKey(indexFields)) {
						List<List<String>> compare = new ArrayList<List<String>>();
						compare.add(t.getList("compare"));
						valuesUsed.put(indexFields, compare);
						meaningIndex = true;
						break;
					} else {
						List<List<String>> compares = valuesUsed
								.get(indexFields);
						if (!compares.contains(t.getList("compare"))) {
							compares.add(t.getList("compare"));
							meaningIndex = true;
							break;
						}
					}

				}

			}

			if (meaningIndex) {

				List<String> values = equalityTuple.getList("compare");
				List<String> keyfield = equalityTuple.getList("index");

				IndexKeyPairs ikp = new IndexKeyPairs(indexName,
						new ArrayList<KeyValuePairs>());

				// Compare values are evaluated as constant expressions with no tuple input; now()
				// uses the system clock implementation.
				RuntimeEnv env = RuntimeEnv.createEnv(SBDConf.EMPTY_CONF,
						false, "");
				env.getTypecheckEnv().setNowImpl(NowImplementation.IMPL_SYSTEM);

				for (int i = 0; i < values.size(); i++) {
					String k = keyfield.get(i);
					String v = values.get(i);
					k = stripLower(k);
					Evaluator.Result result = Evaluator.evaluate(v, env);

					if (result.getValue() == null) {
						ikp.kp.add(new KeyValuePairs(k, "null"));
					} else if (result.getType() == CType.TIMESTAMP) {
						Timestamp ts = (Timestamp) result.getValue();
						if (ts.isInterval()) {
							// We do value = val>>1 to drop the 0x01 bit set for
							// interval timestamps
							long val = ts.getValue();
							// Worked numbers: a stored value of 2001 shifts to 1000 ms and is
							// emitted as the string "1.0", in seconds.
							double ms = val >> 1;
							ikp.kp.add(new KeyValuePairs(k, Double
									.toString(ms / 1000.0)));
						} else {
							ikp.kp.add(new KeyValuePairs(k, result.getValue()
									.toString()));
						}
					} else {
						ikp.kp.add(new KeyValuePairs(k, result.getValue()
								.toString()));
					}

				}
				uniquePlans.add(ikp);
			}
		}
		return uniquePlans;
	}

	private static final String LOWER_INDEX = "lower(";

	/**
	 * Removes one leading "lower(" and a trailing ")" with any trailing spaces, so "lower(Sym) "
	 * becomes "Sym". Other names pass through unchanged.
	 */
	private static String stripLower(String s) {
		if (s.startsWith(LOWER_INDEX)) {
			s = s.replaceFirst("lower\\(", "");
			s = s.replaceAll("\\)\\s*$", "");
		}
		return s;
	}

	/**
	 * k is an index field name with any lower() wrapper removed; v is its evaluated compare value
	 * as text, or "null".
	 */
	private class KeyValuePairs {
		protected String k;
		protected String v;

		public KeyValuePairs(String k, String v) {
			this.k = k;
			this.v = v;
		}
	}

	/**
	 * One continuous plan: the generated index name and the key values sent with it.
	 */
	private class IndexKeyPairs {
		protected String index;
		protected List<KeyValuePairs> kp;

		public IndexKeyPairs(String index, List<KeyValuePairs> kp) {
			this.index = index;
			this.kp = kp;
		}
	}

	/**
	 * Builds the table schema from the five internal CQS fields followed by the configured
	 * columns, and the index list used by planning. A tuple without a schema list keeps the
	 * previous case-insensitive columns.
	 */
	private void setTableInformation(Tuple tuple) throws NullValueException,
			TupleException {

		logDebug("{ Table Configuration } " + tuple.toString(true));

		List<Tuple> schemaList = null;
		String key = null;

		if (!tuple.isNull(SCHEMA_DEFINITION_LIST_FIELD_NAME)) {
			schemaList = tuple.getList(SCHEMA_DEFINITION_LIST_FIELD_NAME);
			// Only the case-insensitive set is cleared. tableSchemaTypeLookupMap keeps columns
			// from earlier configuration tuples, and a repeated name takes the newer type.
			caseInsensitiveColumn.clear();
			for (Tuple schema : schemaList) {
				key = schema.getString(TABLE_SCHEMA_NAME_FIELD_NAME);
				if (schema.getBoolean(TABLE_SCHEMA_ISSENSITIVE_FIELD_NAME)) {
					caseInsensitiveColumn.add(key);
				}
				tableSchemaTypeLookupMap.put(key, schema
						.getString(TABLE_SCHEMA_TYPE_FIELD_NAME));
			}

		}

		// get the schema of the table
		Schema.Field[] tableFields = new Schema.Field[tableSchemaTypeLookupMap
				.size() + 5];
		Set<String> fieldNames = tableSchemaTypeLookupMap.keySet();
		Iterator<String> it = fieldNames.iterator();
		int i = 0;

		// The +5 in the array size covers these five internal fields. The configured columns
		// follow in HashMap iteration order.
		tableFields[i++] = new Schema.Field("CQSInternalID",
				CompleteDataType.forLong());
		tableFields[i++] = new Schema.Field("PublisherID",
				CompleteDataType.forString());
		tableFields[i++] = new Schema.Field("CQSSequenceNumber",
				CompleteDataType.forLong());
		tableFields[i++] = new Schema.Field("CQSReferredCount",
				CompleteDataType.forInt());
		tableFields[i++] = new Schema.Field("CQSErrorCode",
				CompleteDataType.forInt());

		// Add the primary key as a index
		List<String> InternalPrimary = new ArrayList<String>();
		InternalPrimary.add("CQSInternalID");
		// getContinuousPlans skips plans built on this index.
		indexList.add(InternalPrimary);

		while (it.hasNext()) {
			String name = it.next();
			tableFields[i++] = new Schema.Field(name, DataType
					.forName(tableSchemaTypeLookupMap.get(name)));
		}
		tableSchema = new Schema(null, tableFields);

		tablename = tuple.getString(TABLE_NAME_FIELD_NAME);
		if (!tuple.isNull(TABLE_TYPE_FIELD_NAME)) {
			tableType = tuple.getString(TABLE_TYPE_FIELD_NAME);
		} else {
			tableType = "Data";
		}
		logDebug("{ Table type } " + tableType);
		logDebug("{ Case Insensitive Fields } " + caseInsensitiveColumn);

		List<Tuple> indicesList = null;
		Set<String> indexKey = null;

		if (!tuple.isNull(INDICES_LIST_FIELD_NAME)) {
			indicesList = tuple.getList(INDICES_LIST_FIELD_NAME);
			predefinedIndices.clear();

			for (Tuple index : indicesList) {
				if (!index.isNull(INDICES_FIELD_NAME)) {
					indexKey = new LinkedHashSet<String>();
					List<String> indexFields = index.getList(INDICES_FIELD_NAME);
					// The same list object is extended for every entry of indexFields. Once it has
					// been added, later fields grow that entry in place and contains() then finds
					// it, so an index with fields A and B ends as the single entry [A, B].
					List<String> oneIndexList = new ArrayList<String>();

					for (String indexField : indexFields) {
						// An entry may hold several space-separated field names. Case-insensitive
						// fields are stored as "lower(name)", so the case-insensitive set filled
						// above must be current here.
						String[] fields = indexField.split(" ");
						for (String singleField : fields) {
							if (caseInsensitiveColumn.contains(singleField)) {
								String caseInsensitiveField = Msg.format(
										"lower({0})", singleField);
								indexKey.add(caseInsensitiveField);
								oneIndexList.add(caseInsensitiveField);
							} else {
								indexKey.add(singleField);
								oneIndexList.add(singleField);
							}

						}
						// Add the index to the index list if it's not present.
						if (!indexList.contains(oneIndexList))
							indexList.add(oneIndexList);
					}
					predefinedIndices.add(indexKey);
				}
			}
		}
		logDebug("{ Preregistered Indices } " + predefinedIndices);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Picks up the schema set in typecheck.
		this.outputSchema = getOutputSchema(0);
		try {
			// A failure here only logs, and the current log level stays.
			Operator.setLogLevel(this.logger, getLogLevel());
		} catch (StreamBaseException e) {
			logger
					.warn(Msg
							.format(
									"{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
									getName(), getLogLevel()));
		}

	}

	public void shutdown() {
	}

	/**
	 * check if an index contains the field in a time window query param
	 * 
	 * @throws TupleException
	 */
	private void checkIndexforTimeField(Tuple query, List<List<String>> indices)
			throws TupleException {

		// Checks only when all three time-window fields are set.
		if (query.isNull(TIME_WINDOW_QUERY_TIMESTAMP_FIELD)
				|| query.isNull(TIME_WINDOW_QUERY_WINDOW_START)
				|| query.isNull(TIME_WINDOW_QUERY_WINDOW_END)) {
			return;
		}

		String timeField = query.getString(TIME_WINDOW_QUERY_TIMESTAMP_FIELD);
		for (List<String> index : indices) {
			// Matches by exact name, so an index holding "lower(name)" does not count.
			if (index.contains(timeField))
				return;
		}

		logWarn("Inefficient time-window query : TimeField (" + timeField
				+ ") should be indexed");
	}

	/**
	 * For aggregate queries: 1. clear the max record limit field. 2. clean up
	 * the group by field. 3. mark the query as an aggregate query.
	 * 
	 * @param tuple
	 * @throws StreamBaseException
	 */
	private void processAggregateExpr(Tuple tuple) throws StreamBaseException {

		// Check if we have any aggregate expressions otherwise return
		if (tuple.isNull(AGG_EXPR_NAME))
			return;

		// Aggregate queries drop the record limit, and an empty group-by list is replaced by null.
		tuple.setNull(MAX_RECORDS_LIMIT);

		List<String> sGroup = null;
		if (!tuple.isNull(GROUP_BY_NAME)) {
			sGroup = tuple.getList(GROUP_BY_NAME);
			// Remove the list if it's empty
			if (Util.isEmpty(sGroup)) {
				tuple.setField(GROUP_BY_NAME, null);
			} else {
				tuple.setField(GROUP_BY_NAME, sGroup);
			}
		}
		// Set only when _AggExpr is not null; non-aggregate queries leave this field untouched.
		tuple.setBoolean("_IsAggQuery", true);
	}

	private void logDebug(String s) {
		// Messages are prefixed with the table name, or with "UnknownTable" before any
		// configuration tuple.
		logger.debug(Msg.format("{0}: {1}", tablename == null ? "UnknownTable"
				: tablename, s));
	}

	private void logInfo(String s) {
		logger.info(Msg.format("{0}: {1}", tablename == null ? "UnknownTable"
				: tablename, s));
	}

	private void logWarn(String s) {
		logger.warn(Msg.format("{0}: {1}", tablename == null ? "UnknownTable"
				: tablename, s));
	}

	/**
	 * Takes an aggregate function name, its parameters and converts them into a
	 * StreamSQL expression. E.g.
	 * 
	 * "SumIf", "Type='T'?qty;0" would be mapped to
	 * "if(coalesce(Type='T', false)) then coalesce(double(qty), double(0)) else coalesce(double(0), double(0))"
	 * 
	 * @param function
	 * @param parameters
	 * @throws TupleException
	 * @throws NullValueException
	 */
	public String getConditionalExpression(String function, String parameters)
			throws NullValueException, TupleException {
		logDebug("{ AggExpr } Function:" + function + ", Parameters:"
				+ parameters);
		StringBuffer sb = new StringBuffer();
		String condition = null;
		String operation = null;
		String defaultValue = "default";

		// Required since Avg will not accept integers
		String type = "double";
		int k = 0;

		if (function.equalsIgnoreCase("SumIf")
				|| function.equalsIgnoreCase("AvgIf")) {
			// Each ';'-separated segment is "condition?operation". The last '?' splits it, so a
			// condition may itself contain '?'.
			String[] conditionalOps = parameters.split("[;]");

			for (k = 0; k < conditionalOps.length; k++) {
				int pos = conditionalOps[k].lastIndexOf('?');
				// pos > 0, so a segment that starts with '?' or has none counts as unconditioned.
				// After the first segment, an unconditioned one becomes a plain else branch.
				if (pos > 0) {
					condition = conditionalOps[k].substring(0, pos).trim();
					operation = conditionalOps[k].substring(pos + 1).trim();
				} else {
					condition = defaultValue;
					operation = conditionalOps[k];
				}

				if (0 == k) {
					condition = "coalesce(" + condition + ", false)";
					sb.append("if(").append(condition).append(") then ")
							.append("coalesce(").append(type).append("(")
							.append(operation).append("), ").append(type)
							.append("(0))");
				} else {
					if (!defaultValue.equals(condition)) {
						condition = "coalesce(" + condition + ", false)";
						sb.append(" else ").append("if(").append(condition)
								.append(") then ").append("coalesce(").append(
										type).append("(").append(operation)
								.append("), ").append(type).append("(0))");
					} else {
						// Last default to go back
						sb.append(" else ").append("coalesce(").append(type)
								.append("(").append(operation).append("), ")
								.append(type).append("(0))");
					}
				}
			}
		} else if (function.equalsIgnoreCase("CountIf")) {

			// Worked example: "x > 1" gives "if(coalesce(x > 1, false)) then double(1) else
			// double(0)".
			condition = "coalesce(" + parameters.trim() + ", false)";
			sb.append("if(").append(condition).append(") then ").append(type)
					.append("(1) else ").append(type).append("(0)");

		} else if (function.equalsIgnoreCase("Sum")
				|| function.equalsIgnoreCase("Avg")
				|| function.equalsIgnoreCase("Min")
				|| function.equalsIgnoreCase("Max")) {
			// The parameters are used as one expression, e.g. "qty" gives "coalesce(double(qty),
			// double(0))", so null values count as 0.
			operation = parameters.trim();
			sb.append("coalesce(").append(type).append("(").append(operation)
					.append("), ").append(type).append("(").append("0))");
		} else if (function.equalsIgnoreCase("Count")) {
			// If there is no count field we can just make it a 1 if there is a
			// record
			sb.append(type).append("(1)");
		}

		// An unrecognised function name gives an empty string.
		return sb.toString();
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public LogLevel getLogLevel() {
		return this.logLevel;
	}
}
