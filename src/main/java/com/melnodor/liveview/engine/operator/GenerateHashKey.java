/*
 * Assigns a shard number to each data tuple arriving on port 1 and forwards it on port 0; tuples
 * on any other port are configuration that sets the primary-key layout and shard count. init must
 * run first, because it records where the shard, internal ID, update-predicate and delete columns
 * sit in the port-1 schema. Each configuration tuple rebuilds the key column positions and the key
 * schema. processTuple then picks the shard either from a hash of those key columns or from
 * CQSInternalID. A system property chosen per container decides between xxHash and a Java-style
 * hash.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.openhft.hashing.LongHashFunction;

import org.slf4j.Logger;

public class GenerateHashKey extends Operator implements Parameterizable {
    public static final long serialVersionUID = 1380729380169L;
    public static final String CQS_ERROR_CODE = "CQSErrorCode";
    public static final String CQS_INTERNAL_ID = "CQSInternalID";
    public static final String CQS_DATA_UPDATE_PREDICATE = "CQSDataUpdatePredicate";
    public static final String SHARD_ID= "_ShardID";
    public static final String CQS_DELETE = "CQSDelete";
    
    /**
     * Fallback algorithm name for containers that set no per-container property; only the value
     * xxhash, in any case, switches hashing to xxHash, and any other value keeps the Java-style
     * hash.
     */
    public static final String DEFAULT_HASH_ALGO = Util.getSystemProperty( "liveview.hash.algo.default", "native" );
    
   
    /**
     * Set by each configuration tuple: true when its schema definition list flagged at least one
     * primary key, which makes data tuples shard by their key values rather than by CQSInternalID.
     */
    private boolean isShardedByNaturalKey = false;
    /**
     * These default positions apply only when init finds no field of the matching name in the
     * port-1 schema.
     */
    private int indexOfShardID = 0;
    private int indexOfCQSInternalID = 0;
    private int indexOfCQSDataUpdatePredicate = 3;
    private int indexOfCQSDelete = 5;
    private long currentSN = 0L;
    //Parameters
    public static final String NUMBER_OF_SHARD = "NumberOfShards";
    /**
     * Stays 1 until a configuration tuple arrives, so every data tuple seen before then goes to
     * shard 0, since x % 1 is 0.
     */
    private int numberOfShard = 1;
    private Logger logger;
    private String displayName = "GenerateHashKey";
    private int inputPorts = 2;
    private int outputPorts = 1;
    private int numberOfKeyElements=0;
    /**
     * Positions in the port-1 tuple of the values hashed for sharding; for an auto-increment key,
     * the CQSSequenceNumber position takes the place of the key column.
     */
    private Integer[] indexOfKeyElements=null;
    /**
     * Positions of the declared key columns themselves; non-null only when some key is
     * auto-increment, and then the same length as indexOfKeyElements.
     */
    private Integer[] indexOfDeleteKeyElements=null;
    private Schema keySchema = null;

    private final boolean USE_XXHASH;
    
    public GenerateHashKey() {
        logger = getLogger();
        setPortHints(inputPorts, outputPorts);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());

        // The property name is built from the lower-cased container name, and DEFAULT_HASH_ALGO
        // applies when that property is absent.
        USE_XXHASH = Util.getSystemProperty( String.format( "liveview.hash.algo.%s", getContainerName().toLowerCase() ),
                                             DEFAULT_HASH_ALGO )
                         .equalsIgnoreCase( "xxhash" );
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#typecheck()
    */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inputPorts);
        // Data tuples keep their layout and only the shard column is written, so the output schema
        // is the port-1 schema.
        setOutputSchema(0, getInputSchema(1));
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#processTuple(int, com.melnodor.sb.Tuple)
    */
    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        // Port 1 carries data; every other port is treated as carrying configuration.
        if (1 == inputPort) {

            //CheckExistingShardID
            if (tuple.isNull(this.indexOfCQSDataUpdatePredicate)){
                if (this.isShardedByNaturalKey) {
                    if (1 == numberOfShard) {
                        tuple.setInt(this.indexOfShardID, 0);
                    } else {
                        // Java's remainder keeps the sign of the dividend, so abs is taken after
                        // the modulo: a hash of -7 with 3 shards gives -7 % 3 = -1, then shard 1.
                        tuple.setInt(this.indexOfShardID, (int)Math.abs((USE_XXHASH ? xxHashCode(tuple) : hashCode(tuple)) % numberOfShard));
                    }
                } else {
                    // Without a natural key the internal ID decides the shard; with plain hashing,
                    // ID 10 and 4 shards gives shard 2.
                    long cqsid = tuple.getLong(this.indexOfCQSInternalID);
                    tuple.setInt(this.indexOfShardID, (int)Math.abs((USE_XXHASH ? LongHashFunction.xx().hashLong(cqsid) : cqsid) % numberOfShard));
                }
            }
            
            sendOutput(0, tuple);

        } else { //get Primary key information
            // The key layout and shard count are replaced wholesale and apply to every later data
            // tuple.
            this.isShardedByNaturalKey = extractPrimaryKeyInformation(tuple);
            numberOfShard = tuple.getInt(GenerateHashKey.NUMBER_OF_SHARD);

        }
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#init()
    */
    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Columns are matched by exact name; an index whose name matches no field keeps its
        // default.
        Field[] fields = getInputSchema(1).getFields();
        for (int i = 0; i < fields.length; i++) {
            if (SHARD_ID.equals(fields[i].getName())){
                this.indexOfShardID = i;
            }
            if (CQS_INTERNAL_ID.equals(fields[i].getName())){
                this.indexOfCQSInternalID = i;
            }
            if (CQS_DATA_UPDATE_PREDICATE.equals(fields[i].getName())){
                this.indexOfCQSDataUpdatePredicate = i;
            }
            if(CQS_DELETE.equals(fields[i].getName())){
                this.indexOfCQSDelete = i;
            }
        }
       
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#shutdown()
    */
    @Override
    public void shutdown() {
      
    }

    private boolean extractPrimaryKeyInformation(Tuple tuple)
      throws NullValueException, TupleException {

      // Maps each column name to its position in the port-1 schema, because schema definitions
      // refer to columns by name.
      HashMap<String, Integer> indexOfKeyInTuple = new HashMap<String, Integer>();
      Schema inputSchema = getInputSchema(1);
      List<Field> fields = inputSchema.fields();
      for (int i = 0; i < fields.size(); i++) {
          indexOfKeyInTuple.put(fields.get(i).getName(), i);
      }

      List<Field> keySchemaFields = new ArrayList<Field>();
      ArrayList<Integer> primaryKeyIndexList = new ArrayList<Integer>();
      ArrayList<Integer> primaryDeleteKeyIndexList = new ArrayList<Integer>();
      List<Tuple> schemaList = null;

      String key = null;
      boolean hasAutoIncr = false;
      // When the list is null the key lists stay empty and keySchema keeps its previous value, so
      // the method returns false and sharding falls back to CQSInternalID.
      if (!tuple.isNull("SchemaDefinationList")) {
          schemaList = (List<Tuple>)tuple.getList("SchemaDefinationList");
          for (Tuple fieldDefinition : schemaList) { 
              key = fieldDefinition.getString("name");

              if (fieldDefinition.getBoolean("IsPrimaryKey")) {
                  keySchemaFields.add(fields.get(indexOfKeyInTuple.get(key)));
                  primaryDeleteKeyIndexList.add(indexOfKeyInTuple.get(key));

                  // A null IsAutoIncr counts as false. For an auto-increment key the sequence
                  // number column is hashed in its place, while the delete list still records the
                  // key column.
                  if (!fieldDefinition.isNull("IsAutoIncr") && fieldDefinition.getBoolean("IsAutoIncr")) {
                      hasAutoIncr = true;
                      primaryKeyIndexList.add(indexOfKeyInTuple.get("CQSSequenceNumber"));
                  } else {
                      primaryKeyIndexList.add(indexOfKeyInTuple.get(key));
                  }
              }
          }

          // Built from the declared key columns in list order; xxHashCode fills it by position
          // from indexOfKeyElements.
          keySchema = new Schema("keySchema", keySchemaFields);
      }

      numberOfKeyElements = primaryKeyIndexList.size();
      indexOfKeyElements = primaryKeyIndexList.toArray(new Integer[0]);
      if (hasAutoIncr)
      {
    	  indexOfDeleteKeyElements = primaryDeleteKeyIndexList.toArray(new Integer[0]);
      }
      else
      {
    	  indexOfDeleteKeyElements = null;
      }

      // True when at least one column was flagged IsPrimaryKey.
      return (0 != numberOfKeyElements);
    }

    /**
     * Copies the key values into a keySchema tuple, serializes it into a byte array sized by
     * getTupleLength, and returns the xxHash of those bytes; it reads indexOfKeyElements whatever
     * the delete flag.
     */
    private long xxHashCode(Tuple tuple) throws TupleException
    {
        //Filtering tuple to include only Key values
        Tuple hashable = keySchema.createTuple();

        for (int i = 0; i < numberOfKeyElements; i++)
        {
            Object value = tuple.getField(indexOfKeyElements[i]);
            hashable.setField(i, value);
        }

        byte target[] = new byte[hashable.getTupleLength()];
        hashable.serialize(target, 0);

        return LongHashFunction.xx().hashBytes(target);
    }


    /**
     * Combines the key values in order with the multiplier 31, counting a null as 0. Values whose
     * hashCodes are 5 and 7 give 31*1+5 = 36, then 31*36+7 = 1123, which with 4 shards is shard 3.
     * The int result is widened to long.
     */
    private long hashCode(Tuple tuple) throws TupleException
    {
      final int prime = 31;
      int hashCode = 1;

      Integer[] indexElements = indexOfKeyElements;
      
      // If deleting the tuple, use the key set without the auto-increment fields
      if (this.indexOfDeleteKeyElements != null && !tuple.isNull(this.indexOfCQSDelete) && tuple.getBoolean(this.indexOfCQSDelete))
    	  indexElements = this.indexOfDeleteKeyElements;
      
      // Both key arrays have numberOfKeyElements entries, so this bound fits whichever array was
      // chosen.
      for (int i = 0; i < numberOfKeyElements; i++)
      {
          Object value = tuple.getField(indexElements[i]);
          hashCode = prime * hashCode + (null == value ? 0 : value.hashCode());
      }
      return hashCode;
    }
   
   
}
