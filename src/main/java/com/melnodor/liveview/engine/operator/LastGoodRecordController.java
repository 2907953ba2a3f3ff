/*
 * Coordinates last-good-record lookups for one table, one at a time. A request on input 0 gets a
 * generated query ID and is forwarded on output 0, or queued if another is in flight. Replies on
 * input 1 carrying that ID are folded per publisher into lowest and highest published and
 * persisted sequence numbers until shards + 1 replies with Done true arrive. Then one row per
 * publisher goes to output 1, followed by a row holding only the requester's connection ID, and
 * the next queued request starts; input 2 drops both the active and the queued requests.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class LastGoodRecordController extends Operator implements Parameterizable{


    private static final String DISPLAY_NAME = "Last Good Record Controller";

    
    /**
     * Read once at class load from the system property liveview.recovery.publishersn.incbyone,
     * defaulting to true; when false, getlowestPersistedSN returns the plain minimum with no
     * uplift.
     */
    private static final boolean PUBLISHERSN_INC_BY_ONE = Util.getBooleanSystemProperty("liveview.recovery.publishersn.incbyone",true);

    /**
     * Only requests whose Tablename is null or equals this value are served; set through
     * setTableName, which strips single quotes.
     */
    private String tableName;
    /**
     * Read when a request arrives to set how many Done replies it needs (shards + 1), and used to
     * cap the persisted-SN uplift.
     */
    private int shards;

    private static final int INPUT_PORT_COUNT = 3;
    private static final int OUTPUT_PORT_COUNT = 2;

    /**
     * Input ports for requests, replies from the lookup, and reset; processTuple switches on these
     * values.
     */
    private static final int QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM = 0;
    private static final int THE_LAST_GOOD_RECORD_IN_INPUT_PORT_NUM = 1;
    private static final int RESET_INPUT_PORT_NUM = 2;

    /**
     * Output 0 carries the forwarded request with input 0's schema; output 1 carries per-publisher
     * results and the closing row.
     */
    private static final int REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM = 0;
    private static final int THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM = 1;


    /**
     * Tablename, PublisherSN, RecoveredFromFile and Done are only read from incoming tuples, while
     * the Lowest and Highest fields are only written to result rows.
     */
    private static final String CQS_CONNECTION_ID_FIELD_NAME = "CQSConnectionID";
    private static final String PUBLISHER_ID_FIELD_NAME = "PublisherID";
    private static final String TABLE_NAME_FIELD_NAME = "Tablename";
    private static final String PUBLISHER_SEQ_NUM_FIELD_NAME = "PublisherSN";
    private static final String LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME = "LowestPublishedSN";
    private static final String LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME = "LowestPersistedSN";
    private static final String HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME = "HighestPublishedSN";
    private static final String HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME = "HighestPersistedSN";
    private static final String RECOVERED_FROM_FILE_FIELD_NAME = "RecoveredFromFile";
    private static final String DONE_FIELD_NAME = "Done";

    private Logger logger;

    /**
     * State of one request: its generated ID, the tuple to forward, the requester's connection ID,
     * how many Done replies are still due, and the sequence numbers gathered per publisher.
     */
    private static class LastGoodRecordQuery{
        /**
         * Sequence numbers gathered for one publisher within one query; a null field means no
         * matching reply supplied that value.
         */
        private static class SequenceNumbers{

            /**
             * Every PublisherSN from replies with RecoveredFromFile true, duplicates kept; its
             * size drives the uplift in getlowestPersistedSN.
             */
            private List<Long> lowestpersistedSNList = new ArrayList<>();
            /**
             * Maximum over replies with RecoveredFromFile true.
             */
            private Long highestPersistedSN = null;
            /**
             * lowestSN and highestSN are the minimum and maximum over replies with
             * RecoveredFromFile false.
             */
            private Long lowestSN = null;
            private Long highestSN = null;
            /**
             * Used only to cap the uplift at totalShards - 1.
             */
            private int totalShards;

            public void addLowestPersistedSN(Long sn) {
                lowestpersistedSNList.add(sn);
            }

            public SequenceNumbers(int shards) {
                this.totalShards = shards;
            }

            /**
             * Sorts the list in place and takes its smallest value, then, when
             * PUBLISHERSN_INC_BY_ONE holds, adds one for each further entry up to totalShards - 1.
             * Example: shards 3 and entries 12, 10, 11 give 10 + min(2, 2) = 12; with only 10
             * recorded the result stays 10. Returns null when no persisted SN was recorded.
             */
            public Long getlowestPersistedSN(){
                Collections.sort(lowestpersistedSNList);
               
                Long lowest =  null;
                if(lowestpersistedSNList.isEmpty()){
                    return lowest;
                }

                lowest = lowestpersistedSNList.get(0);
                if(!PUBLISHERSN_INC_BY_ONE){
                    return lowest;
                }

                /*
                 * Raise the lowest value by one per further persisted SN,
                 * capped at the shard count minus one
                 */
                int uplift = Math.min(totalShards -1 , lowestpersistedSNList.size()-1);
                return lowest + uplift;
            }
            
        }

        /**
         * Keyed by publisher ID; a HashMap, so result rows come out in no fixed order.
         */
        private Map<String, SequenceNumbers> sequenceNumbers;

        private String queryID;
        /**
         * The request tuple forwarded on output 0; processQuery writes the query ID into its
         * CQSConnectionID field.
         */
        private Tuple tuple;
        /**
         * The connection ID from the request, written into every result row and the closing row so
         * the requester can match them.
         */
        private String cqsConnectionID;
        /**
         * Counts down on each accepted reply with Done true; the query completes when it reaches
         * zero or below.
         */
        private int responsesRemaining;

     public LastGoodRecordQuery(String queryID, Tuple tuple, String cqsConnectionID, String publisherID, int shards) {

            this.queryID = queryID;
            this.tuple = tuple;
            this.cqsConnectionID = cqsConnectionID;

            // Example: with shards = 2 the query waits for three Done replies.
            this.responsesRemaining = shards + 1;
            this.sequenceNumbers = new HashMap<>();

            // Pre-registering the requesting publisher gives it a result row even if no reply
            // mentions it, with all sequence fields left null.
            if(publisherID != null){
                sequenceNumbers.put(publisherID, new SequenceNumbers(shards));
            }
        }
    }


    /**
     * Requests that arrived while another was active, in arrival order; drained as each active
     * query completes.
     */
    private final ConcurrentLinkedQueue<LastGoodRecordQuery> pendingQueries = new ConcurrentLinkedQueue<>();
    /**
     * The single request in flight; set in processQuery and cleared on completion, on reset, or
     * when forwarding fails. Replies are matched only against it.
     */
    private LastGoodRecordQuery activeQuery = null;



    /**
     * Declares three input and two output ports and the display names; the logger is taken here,
     * before any tuple is processed.
     */
    public LastGoodRecordController() {

        logger = getLogger();

        setPortHints(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
        setDisplayName(DISPLAY_NAME);
        setShortDisplayName(this.getClass().getSimpleName());
    }



    public PortCounts getPortCounts() {
        return new PortCounts(INPUT_PORT_COUNT, OUTPUT_PORT_COUNT);
    }

    /**
     * Output 0 reuses input 0's schema because the request tuple itself is forwarded; output 1
     * gets the fixed six-field result schema.
     */
    public void typecheck() throws TypecheckException {
        requireInputPortCount(INPUT_PORT_COUNT);

        setOutputSchema(REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM, getInputSchema(QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM));
        setOutputSchema(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, createTheLastRecordOutSchema());
    }

    /**
     * Result rows carry no Tablename or Done field; the closing row uses this schema with only
     * CQSConnectionID set.
     */
    private static Schema createTheLastRecordOutSchema(){
        Schema.Field[] theLastGoodRecordOutFields = {
                new Schema.Field(CQS_CONNECTION_ID_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(PUBLISHER_ID_FIELD_NAME, CompleteDataType.forString()),
                new Schema.Field(LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME, CompleteDataType.forLong()),
        };
        return new Schema(null, theLastGoodRecordOutFields);
    }


    /**
     * Empties the wait queue; activeQuery and the query counter keep their values.
     */
    @Override
    public void init() throws StreamBaseException {

        pendingQueries.clear();
    }

    /**
     * Dispatches by port: 0 starts or queues a request, 1 folds in a reply or completes the active
     * query, 2 resets; other port numbers fall through the switch untouched.
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try{
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Table: %s, processing tuple from input port %d: %s", tableName, inputPort, tuple.toString(true)));
            }

            switch (inputPort) {
                case QUERY_THE_LAST_GOOD_RECORD_INPUT_PORT_NUM:
                {
                    // Read the connection ID, publisher ID and table name
                    String cqsConnectionID = getStringField(tuple, CQS_CONNECTION_ID_FIELD_NAME);
                    String publisherID = getStringField(tuple, PUBLISHER_ID_FIELD_NAME);
                    String tableName = getStringField(tuple, TABLE_NAME_FIELD_NAME);

                    // A request without Tablename is served by every controller that receives it.
                    if ( (tableName != null) && (!tableName.equals(this.tableName)) ) {
                        // Ignore query for a different table

                        return;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Table: %s, processing last good record request: %s", this.tableName, tuple.toString(true)));
                    }

                    // A new query ID is drawn even for requests that end up queued.
                    LastGoodRecordQuery query = new LastGoodRecordQuery(getQueryID(), tuple, cqsConnectionID, publisherID, shards);

                    if(activeQuery != null){
                        pendingQueries.add(query);
                        break;
                    }
                    processQuery(tuple, query);
                    break;
                }
                case THE_LAST_GOOD_RECORD_IN_INPUT_PORT_NUM:
                {

                    // Done counts as false when the field is null.
                    boolean done = (!tuple.isNull(DONE_FIELD_NAME)) && tuple.getBoolean(DONE_FIELD_NAME);
                    String publisherID = getStringField(tuple, PUBLISHER_ID_FIELD_NAME);

                    // Done replies may lack a publisher ID; data replies may not.
                    if ((!done) && (publisherID == null)) {
                        logger.warn(String.format("Table: %s, discarding query the last record response tuple received because %s field is null : %s", this.tableName, PUBLISHER_ID_FIELD_NAME,
                                tuple.toString(true)));

                        break;
                    }

                    LastGoodRecordQuery query = activeQuery;
                    if(query == null){
                        logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', no active query: %s", this.tableName,
                                PUBLISHER_ID_FIELD_NAME, publisherID,
                                tuple.toString(true)));

                        break;
                    }

                    String cqsConnectionID = getStringField(tuple, CQS_CONNECTION_ID_FIELD_NAME);

                    if (cqsConnectionID == null) {
                        logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', %s field is null: %s", this.tableName,
                                        PUBLISHER_ID_FIELD_NAME, publisherID,
                                        CQS_CONNECTION_ID_FIELD_NAME,
                                        tuple.toString(true)));

                        break;
                    }

                    // processQuery wrote the query ID, not the requester's connection ID, into the
                    // forwarded request, so replies must echo that ID; replies for an earlier or
                    // reset query are dropped here.
                    if (!cqsConnectionID.equals(query.queryID)) {
                        logger.warn(String.format("Table: %s, discarding query the last record response tuple received for %s '%s', %s field of %s doesn't match expected value of %s: %s", this.tableName,
                                PUBLISHER_ID_FIELD_NAME, publisherID,
                                CQS_CONNECTION_ID_FIELD_NAME, cqsConnectionID, query.queryID,
                                tuple.toString(true)));

                        break;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                String.format("Table: %s, done=%s, responsesRemaining: %d", this.tableName, done, (done ? query.responsesRemaining - 1 : query.responsesRemaining)));
                    }

                    if (!done) {
                        // A data reply with a null PublisherSN still registers its publisher,
                        // which then gets a row with null sequence fields.
                        Long publisherSN = tuple.isNull(PUBLISHER_SEQ_NUM_FIELD_NAME) ? null : tuple.getLong(PUBLISHER_SEQ_NUM_FIELD_NAME);
                        boolean recoveredFromFile = tuple.getBoolean(RECOVERED_FROM_FILE_FIELD_NAME);

                        LastGoodRecordQuery.SequenceNumbers sequenceNumbers = query.sequenceNumbers.get(publisherID);
                        if(sequenceNumbers == null) {
                            sequenceNumbers = new LastGoodRecordQuery.SequenceNumbers(shards);
                            query.sequenceNumbers.put(publisherID, sequenceNumbers);
                        }

                        // Example: replies for one publisher with SNs 5 (from file), 8 (live) and
                        // 7 (live) leave highestPersistedSN 5, lowestSN 7 and highestSN 8.
                        if (publisherSN != null) {
                            if(recoveredFromFile){
                                sequenceNumbers.addLowestPersistedSN(publisherSN);
                                sequenceNumbers.highestPersistedSN = (sequenceNumbers.highestPersistedSN == null ? publisherSN : Math.max(sequenceNumbers.highestPersistedSN, publisherSN));
                            }else {
                                sequenceNumbers.lowestSN = (sequenceNumbers.lowestSN == null ? publisherSN : Math.min(sequenceNumbers.lowestSN, publisherSN));
                                sequenceNumbers.highestSN = (sequenceNumbers.highestSN == null ? publisherSN : Math.max(sequenceNumbers.highestSN, publisherSN));
                            }
                        }
                        break;
                    }

                    // A Done reply is counted only after passing the checks above, so it must also
                    // carry the active query ID.
                    if (--query.responsesRemaining <=0) {
                        if(logger.isDebugEnabled()){
                                logger.debug(String.format("Table: %s, all responses received. Publishers: '%s'", this.tableName,
                                        Util.join(", ", query.sequenceNumbers.keySet())
                                ));
                        }

                        // Cleared before sending so the loop below can start the next request, and
                        // so an exception while sending does not leave this query active.
                        activeQuery = null;

                        // One tuple is reused for every row; clear() before each row stops values
                        // from the previous publisher leaking into fields left unset.
                        Tuple outputTuple = getOutputSchema(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM).createTuple();
                        for(String rowPublisherID : query.sequenceNumbers.keySet()){
                            outputTuple.clear();
                            LastGoodRecordQuery.SequenceNumbers sequenceNumbers = query.sequenceNumbers.get(rowPublisherID);

                            outputTuple.setString(CQS_CONNECTION_ID_FIELD_NAME, query.cqsConnectionID);
                            outputTuple.setString(PUBLISHER_ID_FIELD_NAME, rowPublisherID);
                            // Unset fields stay null, so a null column means no reply supplied
                            // that value.
                            if (sequenceNumbers.lowestSN != null) {
                                outputTuple.setLong(LOWEST_PUBLISHED_SEQ_NUM_FIELD_NAME, sequenceNumbers.lowestSN);
                            }

                            Long lowest = sequenceNumbers.getlowestPersistedSN();
                            if (lowest != null) {
                                outputTuple.setLong(LOWEST_PERSISTED_SEQ_NUM_FIELD_NAME, lowest);
                            }
                            if (sequenceNumbers.highestSN != null) {
                                outputTuple.setLong(HIGHEST_PUBLISHED_SEQ_NUM_FIELD_NAME, sequenceNumbers.highestSN);
                            }

                            if (sequenceNumbers.highestPersistedSN != null) {
                                outputTuple.setLong(HIGHEST_PERSISTED_SEQ_NUM_FIELD_NAME, sequenceNumbers.highestPersistedSN);
                            }

                            if (logger.isDebugEnabled()) {
                                logger.debug(String.format("Table: %s, sending last good record tuple: %s", this.tableName, outputTuple.toString(true)));
                            }

                            sendOutput(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, outputTuple);
                        }

                        // The closing row has only CQSConnectionID set and marks the end of this
                        // requester's results.
                        outputTuple.clear();
                        outputTuple.setString(CQS_CONNECTION_ID_FIELD_NAME, query.cqsConnectionID);

                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Table: %s, sending last good record punctuation tuple: %s", this.tableName, outputTuple.toString(true)));
                        }

                        sendOutput(THE_LAST_GOOD_RECORD_OUT_OUTPUT_PORT_NUM, outputTuple);

                        // Only one waiting query is started per completion; the rest stay queued
                        // behind it. One whose request cannot be sent is dropped for the next.
                        while(activeQuery == null && (query = pendingQueries.poll()) != null){
                            processQuery(query.tuple, query);
                        }
                    }
                    break;
                }
                case RESET_INPUT_PORT_NUM:
                {
                    // Drops all waiting and in-flight requests; later replies for the dropped
                    // query fail the checks on input 1 and are discarded.
                    pendingQueries.clear();
                    activeQuery = null;

                    break;
                }
            }
        }catch (Throwable t) {
            // Any failure, runtime errors included, is logged with the tuple and rethrown as
            // StreamBaseException.
            String message = String.format("Error processing tuple '%s': %s", tuple.toString(true), t.getMessage());
            logger.error(message, t);
            throw new StreamBaseException(t);
        }
    }

    /**
     * Marks the query active before sending, then overwrites CQSConnectionID on the request tuple
     * with the query ID and forwards it. If sending throws, activeQuery is reset so the caller's
     * loop can move on, and no result rows are ever produced for that query.
     */
    private void processQuery(Tuple tuple, LastGoodRecordQuery query){
        /*
         * Send the data through
         */
        activeQuery = query;
        try {
            tuple.setString(CQS_CONNECTION_ID_FIELD_NAME, query.queryID);
            sendOutput(REQUEST_LAST_GOOD_RECORD_OUTPUT_PORT_NUM, tuple);
        } catch (StreamBaseException e) {
            activeQuery = null;
            logger.error(String.format("Error sending QueryTheLastGoodRecord tuple: %s", e.getMessage()), e);
        }
    }

    /**
     * Returns null both for a null field and when reading throws StreamBaseException, which is
     * logged; callers treat the two alike.
     */
    private String getStringField(Tuple tuple, String fieldName) {
        String ret = null;

        try {
            if (!tuple.isNull(fieldName)) {
                ret = tuple.getString(fieldName);
            }
        } catch (StreamBaseException e) {
            logger.error(String.format("Error reading tuple field '%s': %s", fieldName, e.getMessage()), e);
        }

        return ret;
    }

    /**
     * Starts at 1 and is never reset, so IDs keep increasing across resets and init calls within
     * one operator instance.
     */
    private int querySeqNum = 1;

    /*
     * Builds a unique ID for each query
     */
    private String getQueryID(){
        // Example: the third request yields the fully qualified operator name followed by
        // _Query_3.
        return String.format("%s_Query_%d", getFullyQualifiedName(), querySeqNum++);
    }


    public void shutdown() {
    }


    public String getTableName() {
        return tableName;
    }

    /**
     * Strips every single quote, so 'orders' matches a Tablename of orders; expects a non-null
     * name.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName.replaceAll("'", "");
    }


    public int getShards() {
        return shards;
    }

    /**
     * Takes effect for queries created afterwards; a query in flight keeps the reply count it was
     * created with.
     */
    public void setShards(int shards) {
        this.shards = shards;
    }

}
