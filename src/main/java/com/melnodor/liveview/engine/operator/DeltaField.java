/*
 * Turns each input tuple, which holds current values and an optional nested "Old" tuple, into an
 * output tuple shaped by the configured schema0. Bookkeeping fields are copied, and a nested
 * "_Old" copy is rebuilt. For each data field, a bit is set in a byte mask when its value differs
 * from the old value or has become null. typecheck publishes schema0 as the output schema. init
 * must run before any tuple arrives, because it builds the reused output tuple, the
 * prefix-stripped old schema and the mask buffer that processTupleImp rewrites on every call.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

public class DeltaField extends Operator implements Parameterizable {
	public static final long serialVersionUID = 1436447304902L;

	private Logger logger;

	private String displayName = "Delta Fields";
	private int inputPorts = 1;
	private int outputPorts = 1;

	private Schema outputSchema;
	private Schema inputSchema;
	private Tuple outputTuple;
	private Schema oldSchema;
	private Tuple oldTuple;

	private Schema schema0;

	/**
	 * One bit per counted data field, in schema0 field order; the buffer is reused across tuples
	 * rather than reallocated.
	 */
	private byte[] deltaBitMask;

	/**
	 * A scope transition equal to this value marks an add event, and such tuples are sent without
	 * a "_DeltaMask".
	 */
	private int SCOPE_TRANSITION_ENTER = 0;

	public DeltaField() {
		super();
		logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName); // This is the module display name so that the developer knows what this module does
        setShortDisplayName(getClass().getSimpleName());
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.operator.Operator#typecheck()
	 */
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts); // Absolutely requires 1 input port

		inputSchema = getInputSchema(0); // Get the schema for input port 0
		// The output schema is whatever schema0 was set to, not derived from the input, so
		// setSchema0 must be called before typecheck.
		setOutputSchema(0, schema0);
	}

	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.operator.Operator#processTuple(int, com.melnodor.sb.Tuple)
	 */
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Any Throwable is logged under the operator name and not rethrown, so a failing tuple
		// produces no output and processing goes on.
		try {
			processTupleImp(inputPort, tuple);
		} catch (Throwable t) {
			logger.warn(getName(), t);
		}
	}
	
	public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException {
		// The output tuple is shared across calls, so clearing it keeps fields from the previous
		// tuple out of this one.
		outputTuple.clear();
		Tuple oldInputTuple = null;
		if (!tuple.isNull("Old")) {
			oldInputTuple = tuple.getTuple("Old");
		} 
		boolean addEvent = false;
		int bitOffset = 0;
		// On an enter event the mask keeps stale bits, but it is not attached to the output, so
		// they never leave the operator.
		if (getNonNullint("CQSScopeTransition", tuple) == SCOPE_TRANSITION_ENTER) {
			addEvent = true;
		} else {
			for (int i = 0; i < deltaBitMask.length; i++) {
				deltaBitMask[i] = 0; 
			}
		}
		for (Schema.Field f : schema0.getFields()) {
			if (f.getName().equals("CQSInternalID")) {
				outputTuple.setLong("CQSInternalID", getNonNulllong("CQSInternalID", tuple));
			} else if (f.getName().equals("CQSSequenceNumber")) {
				outputTuple.setLong("CQSSequenceNumber", getNonNulllong("CQSSequenceNumber", tuple));
			} else if (f.getName().equals("CQSErrorCode")) {
				outputTuple.setInt("CQSErrorCode", getNonNullint("CQSErrorCode", tuple));
			} else if (f.getName().equals("CQSScopeTransition")) {
				outputTuple.setInt("CQSScopeTransition", getNonNullint("CQSScopeTransition", tuple));
			} else if (f.getName().equals("CQSShardSequenceNumber")) {
				outputTuple.setLong("CQSShardSequenceNumber", getNonNulllong("CQSShardSequenceNumber", tuple));
			} else if (f.getName().equals("CQSMessageType")) {
				outputTuple.setString("CQSMessageType", "QueryResult");
			} else if (f.getName().equals("_Old")) {
				if (oldInputTuple != null) {
					oldTuple.clear();
					for (Schema.Field nestedField : f.getNestedFields()) {
						// nested names carry a prefix up to the first '.'
						String name = nestedField.getName();
						// Strips everything up to the first '.', so "Old.price" becomes "price"; a
						// name with no '.' is kept whole because indexOf returns -1.
						name = name.substring(name.indexOf('.')+1);
						if (!oldInputTuple.isNull(name)) {
							oldTuple.setField(name,oldInputTuple.getField(name));
						}
					}
					outputTuple.setTuple("_Old",oldTuple);
				}
			} else {
				Object OldValue = null;
				// The old value counts only if the stripped old schema has the field and the
				// nested value is non-null; otherwise no bit can be set for a changed value.
				if (oldInputTuple != null && oldSchema.hasField(f.getName()) && !oldInputTuple.isNull(f.getName())) {
					OldValue =  oldInputTuple.getField(f.getName());
				}
				if (inputSchema.hasField(f.getName())) {
					// mark the field's bit when its value changed or became null
					if (!tuple.isNull(f.getName())) {
						Object value = tuple.getField(f.getName());
						outputTuple.setField(f.getName(),value);
						if ((OldValue != null) && !value.equals(OldValue)) {
							// Bit bitOffset goes to byte bitOffset/8 at position bitOffset%8; for
							// example, offset 10 sets 0x04 in byte 1.
							deltaBitMask[bitOffset / 8] = (byte) (deltaBitMask[bitOffset / 8] | (1 << (bitOffset % 8)));
						}
					} else if (OldValue != null) {
						// The field became null while an old value existed, which also counts as a
						// change.
						deltaBitMask[bitOffset / 8] = (byte) (deltaBitMask[bitOffset / 8] | (1 << (bitOffset % 8)));
					}
					bitOffset = incrOffset(f,bitOffset);
				} else {
					// fall back to the "query_" prefixed input field
					String decoratedName = "query_"+f.getName();
					// Fields absent from the input schema take no bit position, so they do not
					// shift later mask bits.
					if (tuple.getSchema().hasField(decoratedName) && !tuple.isNull(decoratedName)) {
						outputTuple.setField(f.getName(),tuple.getField(decoratedName));
					}
				}
			}
		}
		if (!addEvent) {
			// Sends bitOffset/8+1 bytes; for example, exactly 8 counted fields gives 2 bytes, the
			// second of them zero.
			ByteArrayView bav = ByteArrayView.makeCopiedView(deltaBitMask,0,((bitOffset / 8) + 1));
			outputTuple.setBlobBuffer("_DeltaMask", bav);
		}
		sendOutput(0, outputTuple);
	}

	/**
	 * Names starting with "_" do not advance the offset, so they take no bit of their own.
	 */
	private int incrOffset(Schema.Field f, int bitOffset) {
		if (f.getName().startsWith("_")) {
			return bitOffset;
		}
		bitOffset++;
		return bitOffset;
	}

	private long getNonNulllong(String fieldName, Tuple t) throws NullValueException, TupleException {
		// A null current value falls back to the nested "Old" tuple; the assert is checked only
		// when assertions are enabled.
		if (t.isNull(fieldName)) {
			assert(!t.getTuple("Old").isNull(fieldName));
			return t.getTuple("Old").getLong(fieldName);
		}
		return t.getLong(fieldName);
	}

	private int getNonNullint(String fieldName, Tuple t) throws NullValueException, TupleException {
		if (t.isNull(fieldName)) {
			assert(!t.getTuple("Old").isNull(fieldName));
			return t.getTuple("Old").getInt(fieldName);
		}
		return t.getInt(fieldName);
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.operator.Operator#init()
	 */
	@Override
	public void init() throws StreamBaseException {
		super.init();
		outputSchema = getRuntimeOutputSchema(0); // get ourselves a tuple for later
		outputTuple = outputSchema.createTuple();
		Schema.Field[] oldRuntimeFields = outputSchema.getField("_Old").getNestedFields();
		Schema.Field[] oldRuntimeFieldsStripped = new Schema.Field[oldRuntimeFields.length];
		for (int i = 0; i < oldRuntimeFields.length; i++) {
			String name = oldRuntimeFields[i].getName();
			name = name.substring(name.indexOf('.')+1);
			oldRuntimeFieldsStripped[i] =  new Schema.Field(name,oldRuntimeFields[i].getCompleteDataType());
		}
		oldSchema = new Schema(null,oldRuntimeFieldsStripped);
		oldTuple = oldSchema.createTuple();
		// Sized from the full output field count with a spare byte, so 20 fields gives 3 bytes (24
		// bits).
		deltaBitMask = new byte[outputSchema.getFieldCount() / 8 + 1];
	}

	/* (non-Javadoc)
	 * @see com.melnodor.sb.operator.Operator#shutdown()
	 */
	@Override
	public void shutdown() { }

	public Schema getSchema0() {
		return schema0;
	}

	public void setSchema0(Schema schema0) {
		this.schema0 = schema0;
	}
}
