/*
 * Compiles an archive in this JVM once for each input tuple, using the tuple's args list of
 * strings as the generator's command line. It emits the exit code together with a copy of every
 * input column. typecheck checks that args exists with that exact type and builds the output
 * layout: three result columns, then the input columns renamed with an input_ prefix. init reloads
 * that layout from the runtime schema before any tuple is processed.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.SBARGenerator;

import java.util.List;

import org.slf4j.Logger;

public class InProcessSbargen extends Operator implements Parameterizable {
    public static final long serialVersionUID = 1351445772561L;

    private Logger logger;
    private String args;

    private String displayName = "In Process Sbargen";
    private int inputPorts = 1;
    private int outputPorts = 1;

    private Schema inputSchema;
    private Schema outputSchema;

    private static final String ARGS_NAME = "args";
    private static final String STDOUT_NAME = "stdout";
    private static final String STDERR_NAME = "errout";
    private static final String EXIT_CODE_NAME = "exitcode";

    /**
     * Number of result columns placed before the copied input columns; processTuple uses it as the
     * offset when copying.
     */
    private static int ADDED_FIELDS = 3;

    public InProcessSbargen() {
        logger = getLogger();
        setPortHints(inputPorts, outputPorts);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#typecheck()
    */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inputPorts);
        inputSchema = getInputSchema(0);

        if (!inputSchema.hasField(ARGS_NAME)){
            throw new TypecheckException("Input must have a field called " + ARGS_NAME);
        }

        // The args field must be exactly a list of strings; a lookup failure is rethrown as a
        // typecheck failure.
        try{
            if (!inputSchema.getField(ARGS_NAME).getCompleteDataType()
                    .equals(CompleteDataType.forList(
                            CompleteDataType.forString()))){
                throw new TypecheckException(
                        "Input must have a list of strings field called " + ARGS_NAME);
            }
        } catch (TupleException e){
            throw new TypecheckException(e);
        }

        // Input fields args and Tablename give 2 + 3 = 5 output columns: stdout, errout, exitcode,
        // input_args, input_Tablename.
        int totalOutCount = inputSchema.getFieldCount() + ADDED_FIELDS;
        Field[] fields = new Field[totalOutCount];

        int i = 0;
        fields[i++] = new Field(STDOUT_NAME, CompleteDataType.forString());
        fields[i++] = new Field(STDERR_NAME, CompleteDataType.forString());
        fields[i++] = new Field(EXIT_CODE_NAME, CompleteDataType.forInt());

        int inField = 0;
        while (i < totalOutCount){
            Field f = inputSchema.getField(inField++);
            fields[i++] = new Field("input_" + f.getName(), f.getCompleteDataType());
        }

        this.outputSchema = new Schema(null, fields);

        setOutputSchema(0, this.outputSchema);
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#processTuple(int, com.melnodor.sb.Tuple)
    */
    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {
        logger.debug("Processing: " + tuple.toString(true));
        List<String> argList = tuple.getList(ARGS_NAME);
        String[] args = argList.toArray(new String[argList.size()]);

        // Runs the generator synchronously on this operator's thread, so the tuple is emitted only
        // after compilation returns its exit code.
        int exitCode = SBARGenerator.mainImpl(args);

        //TODO: Do we need an error out?
        if (exitCode != 0){
            // Tablename is read only on failure, and only when the input has that field, which
            // typecheck does not require.
            logger.error(String.format("In process table compilation failed: %s",
                    inputSchema.hasField("Tablename") ? tuple.getString("Tablename") : null));
        }

        // Only exitcode and the copied input columns are set here; stdout and errout are left
        // unset.
        Tuple out = outputSchema.createTuple();
        out.setInt(EXIT_CODE_NAME, exitCode);
        for (int i = 0; i < tuple.getSchema().getFieldCount(); i++){
            // Input column i goes to output column i + 3, matching the order built in typecheck.
            out.setField(i + ADDED_FIELDS, tuple.getField(i));
        }

        sendOutput(0, out);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        // Replaces the schema built in typecheck with the runtime output schema for port 0, which
        // processTuple uses to create result tuples.
        outputSchema = getRuntimeOutputSchema(0);

    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#shutdown()
    */
    @Override
    public void shutdown() {

    }

    /**
     * Holds the ExtraArgs property value; processTuple builds its argument array only from the
     * tuple's args field.
     */
    public void setExtraArgs(String args) {
        this.args = args;
    }

    public String getExtraArgs() {
        return args;
    }

}
