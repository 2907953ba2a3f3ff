/*
 * Runs a query against a named table for each input tuple and emits the resulting rows on port 0.
 * typecheck resolves the table accessor, validates the control fields of the input schema and
 * fixes the output layout. init then builds the tuple copiers and a cache of prepared queries,
 * which is either private to this operator or shared under a partner key. Each tuple's predicate,
 * order, limit and delete flag (or its aggregate expressions and group-by list) form a cache key.
 * The cached query runs, a ReadRows consumer skips, copies and sends the rows, and an optional
 * total tuple follows them.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.slf4j.Logger;

public class AccessorQuery extends Operator implements Parameterizable {

    public static final long serialVersionUID = 1347312245215L;

    private Logger logger = this.getLogger();

    private String tableName;
    private String displayName = "Table Accessor Query";
    /**
     * Names of the control fields read from the input tuple. typecheck checks their types, and the
     * has* flags below record which optional ones are present.
     */
    private final String PREDICATE_NAME = "_TaPredicateExpr";
    private final String LIMIT_NAME = "_TaMaxRecordsLimit";
    private final String ORDERBY_NAME = "_TaOrderBy";
    private final String DIRECTION_NAME = "_TaDirection";
    private final String TOTAL_RETURNED_NAME = "_TaTotalReturned";
    private final String SKIP_NAME = "_TaSkipRows";
    private final String ISDELETE_NAME = "_TaIsDelete";
    private final String AGGEXPRS_NAME = "_TaAggExprs";
    private final String GROUPBY_NAME = "_TaGroupBy";
    private boolean doAggExprs = false;
    /**
     * Names of the fields added to the output in aggregate mode. The shard sequence name is also
     * the alias of the extra aggregate added when shadowing is on.
     */
    private final String AGG_STATES_OUT_NAME = "_States";
    private final String GROUP_BY_KEYS_OUT_NAME = "_GroupByKeys";
    private final String SHARD_SEQUENCE_NUMBER_NAME = "_MaxCQSShardSequenceNumber";

    /**
     * Set only by typecheck from the input schema, then read for every tuple.
     */
    private boolean hasSkip = false;
    private boolean hasDelete = false;
    private boolean hasOrderBy = false;
    private boolean hasLimit = false;
    private boolean shadowing;
    /**
     * Rows still to discard for the current input tuple. It is reset from the skip field on each
     * tuple and counted down by ReadRows.consume.
     */
    private int skipCount;
    private boolean hasTotalReturned = false;
    /**
     * The last tuple handed to sendOutput for the current input, or null if none was sent. The
     * total-returned step reuses it.
     */
    private Tuple lastTupleSent;
    private TableAccessor ta;
    private String sortKey;
    private String sortOrder;
    private String sortHint;
    private Schema QueryParameter;
    private int cacheSize;
    private String partnerKey;
    private boolean copyInput;
    private boolean handleTimeWindow;
    private int INPUT_PORTS = 1;
    private int outputPorts = 1;

    private Schema outputSchema;
    private Schema inputSchema;
    private TupleCopier inputTupleCopier;
    private SharedObjectManager sharedMgr;
    private TupleCopier tableTupleCopier = null;
    private int tableFieldCount = 0;
    private int inputFieldCount = 0;
    /**
     * Default capacity of the query cache, read once from a system property with a fallback of
     * 1000.
     */
    private static final int MAX_QUERY_CACHE_SIZE = Util.getIntSystemProperty(
            "liveview.accessorquery.max.cache.size", 1000);
    /**
     * Exactly one of qCache and sharedAccessorCache is set by init. A null qCache is the test used
     * throughout to select the shared path.
     */
    private Map<String, PreparedQuery> qCache;
    private ShardedAccessorCache sharedAccessorCache = null;

    public static String[] SortOrderList = new String[] { "ASCENDING", "DESCENDING" };
    public static String[] SortHintList = new String[] { "SORT_IF_FREE", "ALWAYS" };

    /**
     * Defaults: empty table name, input copied to the output, default cache size, and no
     * shadowing.
     */
    public AccessorQuery() {
        setPortHints(INPUT_PORTS, outputPorts);
        this.setDisplayName(displayName);
        this.setShortDisplayName(this.getClass().getSimpleName());
        this.setTableName("");
        this.setCopyInput(true);
        this.setCacheSize(MAX_QUERY_CACHE_SIZE);
        this.setDoShadowTables(false);
    }

    @Override
    public void typecheck() throws TypecheckException {
        // The accessor must be resolved here because init and every query preparation depend on ta
        // being set.
        requireInputPortCount(INPUT_PORTS);
        String table = getTableName();
        try {
            this.ta = getTableAccessor(table);
        } catch (StreamBaseException e) {
            throw new PropertyTypecheckException(this, "tableName", MessageFormat.format(
                    "Table name \"{0}\" cannot be found", table), e);
        }
        // create output schema from the table schema and the input schema
        Schema tableSchema = ta.getSchema();
        tableFieldCount = tableSchema.getFieldCount();
        inputSchema = getInputSchema(0);
        inputFieldCount = this.inputSchema.getFieldCount();
        // With time-window handling, every field of QueryParameter must also exist in the input,
        // because processTupleImpl copies those values by name into the query arguments.
        if (handleTimeWindow) {
            Schema.Field[] fields = QueryParameter.getFields();
            for (int i = 0; i < fields.length; i++) {
                String parameterName = fields[i].getName();
                try {
                    inputSchema.getField(parameterName);
                } catch (TupleException e) {
                    throw new PropertyTypecheckException(this, e.getMessage(), e);
                }
            }
        }

        try {
            // Rules enforced: the predicate string is required. An order-by string needs both the
            // int limit and the direction string, and a direction needs an order-by. Total and
            // skip must be ints and the delete flag a bool. A list of aggregate expressions needs
            // a group-by list of strings.
            if (!inputSchema.hasField(PREDICATE_NAME)) {
                throw new TypecheckException("Missing input field: " + PREDICATE_NAME);
            }
            inputSchema.getField(PREDICATE_NAME).checkType(CompleteDataType.forString());
            if (inputSchema.hasField(ORDERBY_NAME)) {
                hasOrderBy = true;
                inputSchema.getField(ORDERBY_NAME).checkType(CompleteDataType.forString());
            }
            if (inputSchema.hasField(LIMIT_NAME)) {
                hasLimit = true;
                inputSchema.getField(LIMIT_NAME).checkType(CompleteDataType.forInt());
            } else {
                if (hasOrderBy) {
                    throw new TypecheckException("Orderby requires field: " + LIMIT_NAME);
                }
            }
            if (inputSchema.hasField(DIRECTION_NAME)) {
                inputSchema.getField(DIRECTION_NAME).checkType(CompleteDataType.forString());
                if (!hasOrderBy) {
                    throw new TypecheckException("Missing input field: " + ORDERBY_NAME);
                }
            } else {
                if (hasOrderBy) {
                    throw new TypecheckException("Missing input field: " + DIRECTION_NAME);
                }
            }
            if (inputSchema.hasField(TOTAL_RETURNED_NAME)) {
                inputSchema.getField(TOTAL_RETURNED_NAME).checkType(CompleteDataType.forInt());
                hasTotalReturned = true;
            }
            if (inputSchema.hasField(SKIP_NAME)) {
                inputSchema.getField(SKIP_NAME).checkType(CompleteDataType.forInt());
                hasSkip = true;
            }
            if (inputSchema.hasField(ISDELETE_NAME)) {
                hasDelete = true;
                inputSchema.getField(ISDELETE_NAME).checkType(CompleteDataType.forBool());
            }
            if (inputSchema.hasField(AGGEXPRS_NAME)) {
                inputSchema.getField(AGGEXPRS_NAME).checkType(
                        CompleteDataType.forList(CompleteDataType.forString()));
                if (!inputSchema.hasField(GROUPBY_NAME)) {
                    throw new TypecheckException("Aggregate Accessor missing groupby field: "
                            + GROUPBY_NAME);
                }
                inputSchema.getField(GROUPBY_NAME).checkType(
                        CompleteDataType.forList(CompleteDataType.forString()));
            }
        } catch (TupleException e) {
            throw new TypecheckException(e);
        }

        // Aggregate mode comes from the doAggExprs property, not from the presence of the
        // aggregate field. With copyInput the output is the input fields followed by three fields;
        // for example, 3 input fields give 6 output fields, and the added ones sit at indexes 3, 4
        // and 5.
        if (doAggExprs) {
            if (getCopyInput()) {
                Schema.Field[] farray = new Schema.Field[inputFieldCount + 3];
                for (int i = 0; i < inputFieldCount; i++) {
                    farray[i] = getInputSchema(0).getField(i);
                }
                farray[inputFieldCount] = new Schema.Field(AGG_STATES_OUT_NAME,
                        CompleteDataType.forList(CompleteDataType.forBlob()));
                farray[inputFieldCount + 1] = new Schema.Field(GROUP_BY_KEYS_OUT_NAME,
                        CompleteDataType.forList(CompleteDataType.forBlob()));
                farray[inputFieldCount + 2] = new Schema.Field(SHARD_SEQUENCE_NUMBER_NAME,
                        CompleteDataType.forLong());
                outputSchema = new Schema(null, farray);
            } else {
                Schema.Field[] farray = new Schema.Field[1];
                farray[0] = new Schema.Field(AGG_STATES_OUT_NAME,
                        CompleteDataType.forList(CompleteDataType.forBlob()));
                outputSchema = new Schema(null, farray);
            }
        } else {
            setupNonAgg(tableSchema);
        }

        // specify output schema
        setOutputSchema(0, outputSchema);
    }

    /**
     * Non-aggregate layout. With copyInput the table fields come first and the input fields
     * follow; for example, a 4-field table and a 2-field input give 6 fields, with the input at
     * indexes 4 and 5. Without copyInput, the table schema is extended by one int total field only
     * when a total is requested.
     */
    private void setupNonAgg(Schema tableSchema) throws TypecheckException {
        if (getCopyInput()) {
            Schema.Field[] farray = new Schema.Field[inputFieldCount + tableFieldCount];
            for (int i = 0; i < tableFieldCount; i++) {
                farray[i] = tableSchema.getField(i);
            }
            int offset = tableFieldCount;
            for (int i = 0; i < inputFieldCount; i++) {
                farray[offset] = inputSchema.getField(i);
                offset++;
            }
            outputSchema = new Schema(null, farray);
        } else {
            if (hasTotalReturned) {
                Schema.Field[] farray = new Schema.Field[tableFieldCount + 1];
                for (int i = 0; i < tableFieldCount; i++) {
                    farray[i] = tableSchema.getField(i);
                }
                farray[tableFieldCount] = new Schema.Field(TOTAL_RETURNED_NAME,
                        CompleteDataType.forInt());
                outputSchema = new Schema(null, farray);
            } else {
                outputSchema = tableSchema;
            }
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Logs the failing tuple at debug level and rethrows the same throwable unchanged.
        try {
            processTupleImpl(inputPort, tuple);
        } catch (Throwable t) {
            logger.debug(String.format("AccessorQuery tuple: %s, exception: %s ",
                    tuple.toString(true), t.getMessage()), t);
            throw t;
        }
    }

    public void processTupleImpl(int inputPort, Tuple tuple) throws StreamBaseException {
        String predicate;
        // A null predicate selects every row.
        if (!tuple.isNull(PREDICATE_NAME)) {
            predicate = tuple.getString(PREDICATE_NAME);
        } else {
            predicate = "true";
        }
        // -1 stands for no limit. It is also used in aggregate mode, where the limit field is
        // ignored.
        int limit = -1;
        if (!doAggExprs && hasLimit && !tuple.isNull(LIMIT_NAME)) {
            limit = tuple.getInt(LIMIT_NAME);
        }
        String OrderKey = "";
        if (hasOrderBy && !tuple.isNull(ORDERBY_NAME)) {
            OrderKey = tuple.getString(ORDERBY_NAME);
        }
        String DirectionKey = "";
        if (hasOrderBy && !tuple.isNull(DIRECTION_NAME)) {
            DirectionKey = tuple.getString(DIRECTION_NAME);
        }
        boolean isDelete = false;
        if (hasDelete && !tuple.isNull(ISDELETE_NAME)) {
            isDelete = tuple.getBoolean(ISDELETE_NAME);
        }

        PreparedQuery pq;
        // Each aggregate expression list is copied into an array one slot longer when shadowing is
        // on. For example, 2 expressions give 3 slots, and the last slot receives the max-sequence
        // aggregate.
        if (doAggExprs) {
            int size = tuple.getList(AGGEXPRS_NAME).size() + (shadowing ? 1 : 0);
            String[] aggExprs = new String[size];
            tuple.getList(AGGEXPRS_NAME).toArray(aggExprs);
            if (shadowing) {
                aggExprs[size - 1] = Msg.format("max(CQSShardSequenceNumber) as {0}",
                        SHARD_SEQUENCE_NUMBER_NAME);
            }
            String[] groupby;
            // Grouping is dropped (null) when the group-by field is null, the list is empty, or
            // its first element is null.
            if (!tuple.isNull(GROUPBY_NAME) && tuple.getList(GROUPBY_NAME).size() > 0
                    && tuple.getList(GROUPBY_NAME).get(0) != null) {
                groupby = new String[tuple.getList(GROUPBY_NAME).size()];
                tuple.getList(GROUPBY_NAME).toArray(groupby);
            } else {
                groupby = null;
            }
            // The key combines the predicate, the aggregate expressions and the grouping. A cache
            // hit therefore needs all of these to match.
            String pqKey = Msg.format("{0}-{1}-{2}", predicate, aggExprs,
                    groupby == null ? "" : Util.toString(groupby));
            if (qCache == null) {
                pq = sharedAccessorCache.getPQ(pqKey, tuple, predicate, aggExprs, groupby);
            } else {
                pq = qCache.get(pqKey);
                if (pq == null) {
                    pq = makeAggPreparedQuery(tuple, predicate, aggExprs, groupby);
                    qCache.put(pqKey, pq);
                }
            }
        } else {
            // The limit and the delete flag are part of the key, so the same predicate with a
            // different limit is prepared and cached separately.
            String pqKey = Msg.format("{0}-{1}-{2}-{3}-{4}", predicate, OrderKey, DirectionKey,
                    limit, isDelete);
            if (this.qCache == null) {
                pq = this.sharedAccessorCache.getPQ(pqKey, tuple, predicate, limit, isDelete);
            } else {
                pq = this.qCache.get(pqKey);
                if (pq == null) {
                    pq = makePreparedQuery(tuple, predicate, limit, isDelete);
                    this.qCache.put(pqKey, pq);
                }
            }
        }
        // Without a skip field, skipCount is never assigned and keeps its initial 0. With the
        // field, a null value resets it to 0.
        if (hasSkip) {
            if (!tuple.isNull(SKIP_NAME)) {
                this.skipCount = tuple.getInt(SKIP_NAME);
            } else {
                this.skipCount = 0;
            }
        }
        // A fresh argument tuple is created per input. When time windows are on, it is filled with
        // that input's values for each QueryParameter field.
        CompiledTuple ct = pq.createArgumentTuple();
        if (this.handleTimeWindow) {
            Schema.Field[] fields = QueryParameter.getFields();
            for (int i = 0; i < fields.length; i++) {
                String parameterName = fields[i].getName();
                ct.setField(parameterName, tuple.getField(parameterName));
            }
        }
        // Cleared so that the total step can tell whether this input produced any row.
        this.lastTupleSent = null;
        ReadRows rr = new ReadRows(tuple);
        try {
            // Queries from the shared cache are run with this operator's own accessor passed in,
            // while locally cached ones run without it.
            if (this.qCache == null) {
                pq.execute(ct, ta, rr);
            } else {
                pq.execute(ct, rr);
            }
        } catch (Throwable t) {
            logger.debug(this.getName(), t);
            throw t;
        }
        // When a total is requested, one extra tuple follows the rows and carries the count. It is
        // the last row sent again (in the output layout), or, if no row went out, a fresh tuple
        // whose table fields stay null.
        if (hasTotalReturned) {
            // The count excludes skipped rows and rows whose sending failed. For example, a skip
            // of 2 over 5 matching rows sends 3 rows and reports 3.
            int returned = rr.getReturnedCount();
            Tuple t;
            if (this.lastTupleSent == null) {
                t = this.outputSchema.createTuple();
                // Input values go after the table fields, matching the copyInput layout of
                // setupNonAgg. The total field is one of the copied input fields, so setInt below
                // overwrites it by name.
                if (this.copyInput) {
                    int outputIndex = tableFieldCount;
                    for (int i = 0; i < inputFieldCount; i++) {
                        t.setField(outputIndex, tuple.getField(i));
                        outputIndex++;
                    }
                }
            } else if (this.copyInput) {
                t = this.lastTupleSent;
            } else {
                // Without copyInput the last row has the table schema, which lacks the total field.
                t = this.outputSchema.createTuple();
                this.tableTupleCopier.copyTuple(this.lastTupleSent, t);
            }
            t.setInt(TOTAL_RETURNED_NAME, returned);
            this.sendOutput(0, t);
        }
    }

    /**
     * Builds a non-aggregate prepared query from the tuple's order fields or from the configured
     * sort key. Any failure, including a malformed order string, is wrapped in a
     * StreamBaseException.
     */
    private PreparedQuery makePreparedQuery(Tuple tuple, String predicate, int limit,
            boolean isDelete) throws StreamBaseException {
        String ordercol[] = null;
        String direction[] = null;
        boolean explicitOrder = false;
        OrderDefinition orderDefinition = null;
        PreparedQuery pq = null;
        try {
            if (hasOrderBy && !tuple.isNull(ORDERBY_NAME)) {
                explicitOrder = true;
                // The column and direction lists are split on commas and matched by position, and
                // the loop runs over the direction entries. For example, "a,b" with "asc, DESC"
                // gives a ascending and b descending, because only the first letter of each
                // trimmed direction is checked for 'a'. An empty direction entry throws.
                ordercol = tuple.getString(ORDERBY_NAME).split(",");
                direction = tuple.getString(DIRECTION_NAME).split(",");
                Direction[] dir = new Direction[direction.length];
                for (int i = 0; i < direction.length; i++) {
                    direction[i] = direction[i].trim();
                    if (direction[i].toLowerCase().charAt(0) == 'a') {
                        dir[i] = Direction.ASCENDING;
                    } else {
                        dir[i] = Direction.DESCENDING;
                    }
                    ordercol[i] = ordercol[i].trim();
                }
                orderDefinition = new OrderDefinition(ordercol, dir);
            } else {
                // Without an explicit order, the configured sortKey is used as a long field. It is
                // descending only when sortOrder equals "DESCENDING" ignoring case, and ascending
                // otherwise.
                orderDefinition = new OrderDefinition(new Schema(null, new Schema.Field[] {
                        new Schema.Field(sortKey, CompleteDataType.forLong()) }),
                        "DESCENDING".equalsIgnoreCase(sortOrder) ? Direction.DESCENDING
                                : Direction.ASCENDING, null);
            }
            Schema parameterSchema = null;
            if (handleTimeWindow) {
                parameterSchema = this.QueryParameter;
            } else {
                parameterSchema = SchemaUtil.EMPTY_SCHEMA;
            }

            // An explicit order is passed with Flag.NONE, while the default sort key uses
            // SORT_IF_FREE. The boolean argument is true exactly when the shared cache is in use.
            pq = ((TableAccessorImpl) ta).prepare(predicate, parameterSchema, orderDefinition,
                    explicitOrder ? QueryPlanner.Flag.NONE : QueryPlanner.Flag.SORT_IF_FREE, limit,
                    isDelete, this.qCache == null, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        } catch (Throwable t) {
            throw new StreamBaseException(t);
        }
        return pq;
    }

    /**
     * Builds an aggregate prepared query with the same parameter-schema choice as
     * makePreparedQuery. Its failures are wrapped in a StreamBaseException.
     */
    private PreparedQuery makeAggPreparedQuery(Tuple tuple, String predicate, String[] aggExprs,
            String groupby[]) throws StreamBaseException {
        Schema parameterSchema = null;
        if (handleTimeWindow) {
            parameterSchema = this.QueryParameter;
        } else {
            parameterSchema = SchemaUtil.EMPTY_SCHEMA;
        }
        try {
            return ((TableAccessorImpl) ta).prepareAggregate(predicate,
                    parameterSchema, aggExprs, groupby, this.qCache == null,
                    QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        } catch (Exception e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Row consumer created per input tuple. It applies the skip count, shapes each row for the
     * output schema and counts the rows it sends.
     */
    class ReadRows implements RowConsumer {
        private final Tuple inputTuple;
        private int returnedCount = 0;
        /**
         * Built lazily on the first sent row and reused for every later row of the same input. Its
         * input-derived fields are copied once, and only the row-specific fields are overwritten
         * after that.
         */
        private Tuple copyTuple = null;

        public ReadRows(Tuple inputTuple) {
            this.inputTuple = inputTuple;
        }

        public int getReturnedCount() {
            return returnedCount;
        }

        @Override
        public void consume(Tuple t) {
            try {
                // Skipped rows are neither sent nor counted.
                if (hasSkip && skipCount > 0) {
                    skipCount--;
                    return;
                }
                if (copyInput) {
                    if (this.copyTuple == null) {
                        this.copyTuple = outputSchema.createTuple();
                        inputTupleCopier.copyTuple(this.inputTuple, this.copyTuple);
                    }
                    // In aggregate mode only the states are always copied. The group-by keys are
                    // copied only when the row schema has them, and the sequence number only when
                    // shadowing added that aggregate.
                    if (AccessorQuery.this.doAggExprs) {
                        this.copyTuple.setField(AGG_STATES_OUT_NAME,
                                t.getField(AGG_STATES_OUT_NAME));
                        if (t.getSchema().hasField(GROUP_BY_KEYS_OUT_NAME)) {
                            this.copyTuple.setField(GROUP_BY_KEYS_OUT_NAME,
                                    t.getField(GROUP_BY_KEYS_OUT_NAME));
                        }
                        if (AccessorQuery.this.shadowing) {
                            this.copyTuple.setField(SHARD_SEQUENCE_NUMBER_NAME,
                                    t.getField(SHARD_SEQUENCE_NUMBER_NAME));
                        }
                    } else {
                        // Table fields are copied by position into indexes 0 to count-1, which is
                        // where setupNonAgg placed them.
                        for (int i = 0; i < ta.getSchema().getFieldCount(); i++) {
                            this.copyTuple.setField(i, t.getField(i));
                        }
                    }
                    AccessorQuery.this.lastTupleSent = this.copyTuple;
                    AccessorQuery.this.sendOutput(0, this.copyTuple);
                } else {
                    // Without copyInput the row is forwarded as is, so its schema is the table's
                    // own or the aggregate row's.
                    AccessorQuery.this.lastTupleSent = t;
                    AccessorQuery.this.sendOutput(0, t);
                }
                this.returnedCount++;
            } catch (StreamBaseException e) {
                logger.info("Error consuming tuples", e);
            }
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Both copiers are built from the schemas fixed in typecheck. tableTupleCopier is only
        // used when a total follows rows without copyInput.
        this.outputSchema = this.getOutputSchema(0);
        this.inputSchema = this.getInputSchema(0);
        this.inputTupleCopier = new TupleCopier(this.inputSchema, this.outputSchema, false);
        this.tableTupleCopier = new TupleCopier(ta.getSchema(), this.outputSchema, false);
        // A non-empty partner key makes operators that share it reuse one cache. The first
        // operator to start creates it, sized with its own cacheSize, and registers it.
        if (!Util.isEmpty(partnerKey)) {
            sharedMgr = this.getRuntimeEnvironment().getSharedObjectManager();
            sharedAccessorCache = (ShardedAccessorCache) sharedMgr.getSharedObject(partnerKey);
            if (sharedAccessorCache == null) {
                sharedAccessorCache = new ShardedAccessorCache(cacheSize);
                sharedMgr.registerSharedObject(partnerKey, sharedAccessorCache);
            }
        } else {
            // LRUMap discards the least recently used entry once cacheSize entries are held.
            qCache = new LRUMap(cacheSize);
        }
    }

    /**
     * Cache of prepared queries that can be shared between operators under one key. As an inner
     * class, it prepares misses through the operator instance that created it, so such queries use
     * that instance's accessor and settings.
     */
    public class ShardedAccessorCache implements SharedObject {

        private LRUMap sCache;

        public ShardedAccessorCache(int cachSize) {
            this.sCache = new LRUMap(cachSize);
        }

        /**
         * Synchronized so that operators sharing the cache do not look up and prepare on the same
         * key at the same time. A miss prepares and stores the query before returning it.
         */
        public synchronized PreparedQuery getPQ(String pqKey, Tuple tuple, String predicate,
                String aggExprs[], String groupby[]) throws StreamBaseException {
            PreparedQuery pq = (PreparedQuery) this.sCache.get(pqKey);
            if (null != pq) {
                return pq;
            }
            pq = makeAggPreparedQuery(tuple, predicate, aggExprs, groupby);
            this.sCache.put(pqKey, pq);
            return pq;
        }

        public synchronized PreparedQuery getPQ(String pqKey, Tuple tuple, String predicate,
                int limit, boolean isDelete) throws StreamBaseException {
            PreparedQuery pq = (PreparedQuery) this.sCache.get(pqKey);
            if (null != pq) {
                return pq;
            }
            pq = makePreparedQuery(tuple, predicate, limit, isDelete);
            this.sCache.put(pqKey, pq);
            return pq;
        }

        /**
         * Returns true when the key had no previous entry.
         */
        public boolean putPQ(String pqKey, PreparedQuery pq) {
            return this.sCache.put(pqKey, pq) == null;
        }

        @Override
        public void resumeObject() throws StreamBaseException {
        }

        @Override
        public void shutdownObject() throws StreamBaseException {
        }

        @Override
        public void startObject() throws StreamBaseException {
        }

        @Override
        public void suspendObject() throws StreamBaseException {
        }

    }

    @Override
    public void shutdown() {
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Read only by init, so it must be set before init to take effect.
     */
    public void setCacheSize(int size) {
        this.cacheSize = size;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * A non-empty value switches init from a private cache to the shared one registered under this
     * key.
     */
    public void setSharedCachePartner(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public String getSharedCachePartner() {
        return partnerKey;
    }

    /**
     * Decides in typecheck whether the output carries the input fields, and in ReadRows whether
     * rows are copied or forwarded.
     */
    public void setCopyInput(boolean b) {
        this.copyInput = b;
    }

    public boolean getCopyInput() {
        return copyInput;
    }

    public void setHandleTimeWindow(boolean b) {
        this.handleTimeWindow = b;
    }

    public boolean getHandleTimeWindow() {
        return handleTimeWindow;
    }

    /**
     * Read in typecheck and for every tuple. It selects aggregate queries and their output layout.
     */
    public void setDoAggExprs(boolean b) {
        this.doAggExprs = b;
    }

    public boolean getDoAggExprs() {
        return doAggExprs;
    }

    /**
     * Only affects aggregate mode, where it adds the max-sequence aggregate and its output field.
     */
    public void setDoShadowTables(boolean b) {
        this.shadowing = b;
    }

    public boolean getDoShadowTables() {
        return shadowing;
    }

    public void setOrderforce(String sortHint) {
        this.sortHint = sortHint;
    }

    public String getOrderforce() {
        return sortHint;
    }

    /**
     * The fields of this schema become query parameters when time-window handling is on. Each
     * field must exist in the input, and its value is copied per tuple.
     */
    public void setQueryParameter(Schema QueryParameter) {
        this.QueryParameter = QueryParameter;
    }

    public Schema getQueryParameter() {
        return QueryParameter;
    }
}
