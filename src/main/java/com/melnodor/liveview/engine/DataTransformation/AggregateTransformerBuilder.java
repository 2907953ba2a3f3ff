/*
 * Turns aggregate definitions, read as name/value property tuples, into XML fragments that
 * DataTransformer stores under fixed mapping keys. build parses the schema into a field-to-type
 * map. It parses the properties into a group-by list and a list of AggregateField entries, each
 * holding ordered condition/operation pairs. It then clears the mappings and calls the generator
 * methods, which read that parsed state. Together the fragments describe an incremental aggregate:
 * a per-row contribution packed in a New tuple, the negated contribution of the row being
 * replaced, a test for a row leaving its group, a summed delta, and a filter that passes only
 * nonzero deltas.
 */
package com.melnodor.liveview.engine.DataTransformation;

import com.melnodor.liveview.engine.modulebuilder.Resource;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Liveview aggregate module builder
 */
public class AggregateTransformerBuilder extends DataTransformer {

    private static String                   version = "20110905.001";

    /**
     * Keys under which build stores each generated fragment with addMapping; build adds them in
     * the same order these constants are declared.
     */
    private static final String         INCLUDE_FIELDS = "INCLUDE_FIELDS";
    private static final String         CALCULATION_NEW = "CALCULATION_NEW";
    private static final String         CALCULATION_OLD = "CALCULATION_OLD";
    private static final String         LEAVE_SCOPE = "LEAVE_SCOPE";
    private static final String         CALCULATE_DELTA = "CALCULATE_DELTA";
    private static final String         PASS_DELTA = "PASS_DELTA";
    private static final String         PASS_REVERSE_CALCULATION = "PASS_REVERSE_CALCULATION";
    
    /**
     * Group-by field names, set only when a "groupby" property is seen. getIncludeFields,
     * getCalculationNew, getLeaveScope, getCalculateDelta and getPassReverseCalculation call
     * size() on it, so properties without "groupby" leave it null for them.
     */
    private List<String>          groupby = null;
    /**
     * Aggregates in property order, filled by build; a field.* property whose function is not Sum,
     * SumIf, Count or CountIf is never added here.
     */
    private List<AggregateField>  aggregateFields = null;
    
    /**
     * Maps each schema Fieldname to its Fieldtype. The generators look up the aggregate's own name
     * here and emit the type as a cast, so type long and value 1 become long(1). Stays null when
     * dataSchemaList is null.
     */
    private Map<String, String>     targetFieldType = null;  


    public AggregateTransformerBuilder() {
    }

    /**
     * Hands the resource to DataTransformer; nothing is parsed until build runs.
     */
    public AggregateTransformerBuilder(Resource resource) {
        super(resource);
    }

    //initialize the mapper
    //this should only be called once
    @Override
    public void build() {
        // Parsing sits in one try, so a NullValueException or TupleException from any tuple read
        // ends build before clearMapping runs, leaving earlier mappings in place.
        try {
            //gather extra information about this Aggregator, e.g. getting field type from Schema
            
            if (null != this.dataSchemaList) {
                //schema is not null
                targetFieldType = new HashMap<String, String>();
                // Each schema tuple adds one entry; a repeated Fieldname keeps the type from its
                // last tuple, as HashMap.put overwrites.
                for(Tuple field : dataSchemaList) {
                    targetFieldType.put(field.getString("Fieldname"), field.getString("Fieldtype"));
                }
            }
            
            // A fresh aggregateFields list is made on every build, but groupby is replaced only
            // when a groupby property is present.
            if (null != properties) {
                //properties are not null
                aggregateFields = new ArrayList<AggregateField>();
                Tuple property = null;
                String propertyName = null;
                String propertyValue = null;
                
                // Properties are read in list order, which fixes the order of aggregates in every
                // generated fragment.
                for(int i=0; i<properties.size(); i++) {
                    property = properties.get(i);
                    propertyName = property.getString("name");
                    propertyValue = property.getString("value");
                    
                    if ("groupby".equals(propertyName)) {
                        // Splits on single spaces, so "Symbol Venue" gives [Symbol, Venue], while
                        // two adjacent spaces add an empty name. A later groupby property replaces
                        // an earlier one.
                        groupby = Arrays.asList(propertyValue.split("[ ]"));
                    }
                    
                    // The six-character prefix "field." is cut off, so "field.TotalQty" names the
                    // report field TotalQty.
                    if (propertyName.startsWith("field.")) {
                        //result: this is an aggregate operation
                        //work out the field name firstly
                        
                        String fieldname = propertyName.substring(6);
                        // The function is the text before the first '(' and the argument runs to
                        // the last ')', so nested parentheses stay inside the argument:
                        // "Sum(abs(Qty))" gives Sum and abs(Qty). A value lacking '(' gives -1 and
                        // substring throws StringIndexOutOfBoundsException, which the catches
                        // below do not take.
                        int openParen = propertyValue.indexOf('(');
                        int closeParen = propertyValue.lastIndexOf(')');
                        
                        
                        String function = propertyValue.substring(0, openParen).trim();
                        String calculation = propertyValue.substring(openParen + 1, closeParen).trim();
                        
                        AggregateField aggregateField = new AggregateField();
                        aggregateField.name = fieldname;
                        aggregateField.function = function;

                        // The argument is "cond ? op" clauses separated by ';', the last clause
                        // having no condition. "Price>0 ? Qty; 0" gives the pair (Price>0, Qty)
                        // and then (default, 0), so a parsed SumIf list always ends with a default
                        // pair.
                        if (function.equals("SumIf")) {
                            //process the function parameters
                            String[] conditionalOps = calculation.split("[;]");
                            //process each conditional operation one by one, "condition ? operation"
                            int k = 0;
                            for (k=0; k<(conditionalOps.length-1); k++) {
                                // Splitting at the last '?' keeps any earlier '?' inside the
                                // condition; a non-final clause with no '?' gives -1 and substring
                                // throws.
                                int pos = conditionalOps[k].lastIndexOf('?');
                                String condition = conditionalOps[k].substring(0, pos).trim();
                                String op = conditionalOps[k].substring(pos + 1).trim();
                                aggregateField.addOperation(condition, op);
                            }

                            //no condition for this operation, always the last one
                            aggregateField.addOperation("default", conditionalOps[k].trim());
                        } else if(function.equals("CountIf")) {
                            //process the function parameters
                            aggregateField.addOperation(calculation.trim(), null);
                        } else if(function.equals("Sum")) {
                            // Sum stores its expression as the operation under a fixed "true"
                            // condition; the Sum branches in the generators read only the
                            // operation.
                            aggregateField.addOperation("true", calculation.trim());
                        } else if(function.equals("Count")) {
                            // Count needs no expression, yet one null pair is added so operations
                            // is never empty; the Count branches never read it.
                            aggregateField.addOperation(null, null);
                        } else {
                            // Skips the add, so a field with an unknown function appears in no
                            // generated fragment.
                            continue;
                        }

                        aggregateFields.add(aggregateField);
                    }
                }
            }

        } catch(NullValueException ex) {
            // build declares no checked exceptions, so both kinds are rethrown wrapped in
            // RuntimeException with the original as cause.
            throw new RuntimeException(ex);
        } catch (TupleException ex) {
            throw new RuntimeException(ex);
        }
        
        // Earlier mappings are dropped before the seven fragments are added, so a repeated build
        // regenerates all of them from the current parse.
        super.clearMapping();
        
        // Each getter reads groupby, aggregateFields and targetFieldType as left by the parse
        // above, so this block depends on it having run first.
        try {
            //calculate aggregation base, group by conjuction
            super.addMapping(INCLUDE_FIELDS, getIncludeFields());
    
            //calculate new value: Sum, SumIf, CountIf
            super.addMapping(CALCULATION_NEW, getCalculationNew());
    
            //(for Update) calculate old value, Sum, SumIf, CountIf
            super.addMapping(CALCULATION_OLD, getCalculationOld());
    
            //(for Update) check if one record changes its group by conjuction attributes
            super.addMapping(LEAVE_SCOPE, getLeaveScope());
    
            //(for Update/Insert) calculate delta
            super.addMapping(CALCULATE_DELTA, getCalculateDelta());
    
            //(for Update/Insert) pass delta if not zero
            super.addMapping(PASS_DELTA, getPassDelta());
    
            //(for Delete/Old) pass reverse of calculated fields
            super.addMapping(PASS_REVERSE_CALCULATION, getPassReverseCalculation());
        } catch (NullValueException ex) {
            throw new RuntimeException(ex);
        } catch (TupleException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one include named New whose value is a tuple of PublisherID, PublisherSN, every
     * group-by field under its own name, a Count of long(1) and one typed contribution per
     * aggregate. For Sum over Qty with type double the aggregate part reads "if(notnull(Qty)) then
     * double(Qty) else double(0) As TotalQty", so a null operand contributes zero, not null.
     */
    public String getCalculationNew() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        
        int size = aggregateFields.size();
        AggregateField aggField = null;
        ArrayList<AggregateOperation> operations = null;
        //create field based on one tuple
        sb.append("            <include field=\"New\">tuple(PublisherID As PublisherID, PublisherSN As PublisherSN,");
        //groupby fields
        int gsize = groupby.size();
        for (int i=0; i<gsize; i++) {
            sb.append(groupby.get(i)).append(" As ").append(groupby.get(i)).append(", ");
        }
        //add count field
        sb.append("long(1) As Count, ");

        String name = null;
        String type = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            type = targetFieldType.get(name);
            operations = aggField.operations;
            // Count contributes 1 per row, cast to the field type.
            if (aggField.function.equals("Count")) {
                sb.append(type).append("(1)");
            } else if (aggField.function.equals("Sum")){
                String operation = operations.get(0).operation;
                operation = getNormalizedXMLString(operation);
                sb.append("if(notnull(").append(operation).append(")) then ")
                  .append(type).append("(").append(operation).append(") else ")
                  .append(type).append("(0)");
            } else if (aggField.function.equals("CountIf")){
                String condition = operations.get(0).condition;
                // The condition c becomes notnull(c)&&(c), so a condition evaluating to null
                // counts as 0; the combined text goes through getNormalizedXMLString before it is
                // appended.
                condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                sb.append("if(").append(condition).append(") then ")
                  .append(type).append("(1) else ")
                  .append(type).append("(0)");
            } else if(aggField.function.equals("SumIf")){
                String operation = getNormalizedXMLString(operations.get(0).operation);
                String condition = operations.get(0).condition;
                // Branches chain in list order, the first matching condition winning. With pairs
                // (Price>0, Qty) and (default, 0) and type long this yields
                // "if(notnull(Price>0)&&(Price>0)&&notnull(Qty)) then long(Qty) else long(0)",
                // shown before getNormalizedXMLString is applied.
                if ("default".equals(condition)) {
                    // With no ';' the default branch is the only one.
                    sb.append(type).append("(").append(operation).append(")");
                } else {
                    condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                    sb.append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                       append(operation).append(")) then ")
                      .append(type).append("(").append(operation).append(")");
                }
                int opSize = operations.size();
                // Pairs after the first become else-if branches, and the default pair, which
                // parsing puts last, becomes the closing else.
                for (int j=1; j<opSize; j++) {
                    operation = operations.get(j).operation;
                    operation = getNormalizedXMLString(operation);
                    condition = operations.get(j).condition;
                    if (!"default".equals(condition)) {
                        condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                        sb.append(" else if(").append(condition).
                           append(getNormalizedXMLString("&&notnull(")).
                           append(operation).append(")) then ")
                          .append(type).append("(").append(operation).append(")");
                    } else {
                        sb.append(" else ").append(type).append("(").append(operation).append(")");
                    }                                                      
                }
            }
            
            //name of corresponding report table field
            sb.append(" As ").append(name);
            
            // A comma separates aggregates but none follows the last one, since the tuple closes
            // right after it.
            if (i<(size-1)) {
                sb.append(", ");
            }
        }
        sb.append(")</include>\n");
        
        return sb.toString();
    }
    
    /**
     * Builds separate include elements holding the negated contribution of the row being replaced.
     * The Count include is long(0) when CQSSequenceNumber is null and long(-1) otherwise. Each
     * aggregate mirrors getCalculationNew, with the same condition wrapping but its values
     * negated.
     */
    public String getCalculationOld() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        
        int size = aggregateFields.size();
        //total count: 0 if there is no previous record, otherwise -1
        sb.append("            <include field=\"Count\">if(isnull(CQSSequenceNumber)) then long(0) else long(-1)</include>");
        
        AggregateField aggField = null;
        String name = null;
        String type = null;
        ArrayList<AggregateOperation> operations = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            type = targetFieldType.get(name);
            operations = aggField.operations;
             if (aggField.function.equals("Count")) {
                 // Tests CQSInternalID for null, giving 0 when it is null and -1 otherwise, both
                 // cast to the field type.
                 sb.append("            <include field=\"").append(name).append("\">if(isnull(CQSInternalID)) then ").append(type).append("(0) else ").append(type).append("(-1)</include>\n");
             } else if (aggField.function.equals("Sum")){
                 //<include field="Sum">if(notnull(volume)) then -volume else long(0)</include>
                 String operation = operations.get(0).operation;
                 operation = getNormalizedXMLString(operation);
                 // The minus sits before the cast, so Qty with type long gives "if(notnull(Qty))
                 // then -long(Qty) else long(0)".
                 sb.append("            <include field=\"").append(name).
                    append("\">if(notnull(").append(operation).append(")) then -")
                              .append(type).append("(").append(operation).append(") else ")
                              .append(type).append("(0)").append("</include>");
             } else if(aggField.function.equals("CountIf")){
                 String condition = operations.get(0).condition;
                 condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                 // A matching condition gives -1 instead of the 1 that getCalculationNew emits for
                 // CountIf.
                 sb.append("            <include field=\"").append(name).
                 append("\">if(").append(condition).append(") then ")
                   .append(type).append("(-1) else ")
                   .append(type).append("(0)</include>\n");
             } else if(aggField.function.equals("SumIf")){
                 String operation = getNormalizedXMLString(operations.get(0).operation);
                 String condition = operations.get(0).condition;
                 sb.append("            <include field=\"").append(name).append("\">");
                 // A default-only list closes the include at once; otherwise the closing tag comes
                 // from the default branch in the loop below, which parsing always supplies last.
                 if ("default".equals(condition)) {
                     // With no ';' the default branch is the only one, and it closes the include.
                     sb.append("-").append(type).append("(").append(operation).append(")</include>\n");
                 } else {
                     condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                     sb.append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                       append(operation).append(")) then -").append(type).append("(").append(operation).append(")");
                 }
                 int opSize = operations.size();
                 // Same chaining as getCalculationNew, with every branch value negated.
                 for (int j=1; j<opSize; j++) {
                     operation = operations.get(j).operation;
                     operation = getNormalizedXMLString(operation);
                     condition = operations.get(j).condition;
                     if (!"default".equals(condition)) {
                         condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
                         sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                         append(operation).append(")) then -").append(type).append("(").append(operation).append(")");
                     } else {
                         sb.append(" else -").append(type).append("(").append(operation).append(")</include>\n");
                     }                                                      
                 }
             }
        } //about each field

        return sb.toString();
    }

    //expression that is true when any group by field differs from its value in New
    public String getLeaveScope() {
        // For each group-by field g the term is
        // "(notnull(g!=New.g)&&g!=New.g)||(isnull(g!=New.g)&&(notnull(g)||notnull(New.g)))": a
        // non-null comparison must be true, while a null comparison counts as a change unless both
        // sides are null.
        StringBuffer sb = new StringBuffer();

        sb.append("         <param name=\"expression.0\" value=\"");
        
        int size = groupby.size();

        for (int i=0; i<size; i++) {
            // The || goes only between terms, so a single group-by field yields one term with no
            // leading operator.
            if (0 != i) {
                sb.append("||");
            }
                                                 
            sb.append("(notnull(").
                    append(groupby.get(i)).append("!=New.").append(groupby.get(i)).
                    append(getNormalizedXMLString(")&&")).
                    append(groupby.get(i)).append("!=New.").append(groupby.get(i)).
                    append(")||(isnull(").append(groupby.get(i)).
                    append("!=New.").append(groupby.get(i)).
                    append(getNormalizedXMLString(")&&(notnull(")).
                    append(groupby.get(i)).append(")||notnull(New.")
                    .append(groupby.get(i)).append(")))");
        }
        
        sb.append("\"/>");
        return sb.toString();
    }

    /**
     * Produces replace steps that merge New into the tuple: identity and group-by fields take
     * New's values, while Count and each aggregate become the field's value plus New's. With
     * TotalQty at -5 and New.TotalQty at 8, the replaced TotalQty is 3.
     */
    public String getCalculateDelta() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<replace field=\"PublisherID\">New.PublisherID</replace>");
        sb.append("<replace field=\"PublisherSN\">New.PublisherSN</replace>");

        int size = groupby.size();
        for (int i=0; i<size; i++) {
            sb.append("<replace field=\"").append(groupby.get(i)).append("\">New.").append(groupby.get(i)).append("</replace>");
        }
        
        sb.append("<replace field=\"Count\">Count+New.Count</replace>");

        size = aggregateFields.size();
        AggregateField aggField = null;
        String name = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            sb.append("<replace field=\"").append(name).append("\">").append(name).append("+New.").append(name).append("</replace>");
        }
        // New is removed only after every replace above has read from it.
        sb.append("<remove field=\"New\"/>");

        return sb.toString();
    }

    public String getPassDelta() throws NullValueException, TupleException {
        //<param name="expression.0" value="0!=Count||0!=Sum||0!=Weight2"/>

        StringBuffer sb = new StringBuffer();
        
        // The separator after Count is written here, so only the aggregate terms after the first
        // add their own; any nonzero field makes the expression true.
        sb.append("<param name=\"expression.0\" value=\"0!=Count||");
        int size = aggregateFields.size();

        AggregateField aggField = null;
        String name = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;

            if (0 != i) {
                sb.append("||");
            }

            sb.append("0!=").append(name);
        }
        sb.append("\"/>");

        return sb.toString();
    }
    
    public String getPassReverseCalculation() throws NullValueException, TupleException {
        //<include field="PublisherID"/>
        //<include field="PublisherSN"/>
        //each of group by fields, Count and each of aggregate fields

        StringBuffer sb = new StringBuffer();

        // Emits fields in the same order getCalculateDelta writes its replaces: identity,
        // group-by, Count, then aggregates.
        sb.append("         <include field=\"PublisherID\"/>\n");
        sb.append("         <include field=\"PublisherSN\"/>\n");
        int size = groupby.size();
        for (int i=0; i<size; i++) {
            sb.append("         <include field=\"").append(groupby.get(i)).append("\"/>");
        }
        sb.append("         <include field=\"Count\"/>");

        size = aggregateFields.size();
        AggregateField aggField = null;
        String name = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            sb.append("         <include field=\"").append(name).append("\"/>");
        }

        return sb.toString();
    }
    
    
    
    /**
     * Emits include elements for PublisherID, PublisherSN and each group-by field in groupby
     * order, so groupby [Symbol] gives three elements.
     */
    public String getIncludeFields() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();

        sb.append("         <include field=\"PublisherID\"/>\n");
        sb.append("         <include field=\"PublisherSN\"/>\n");
        int size = groupby.size();
        for (int i=0; i<size; i++) {
            sb.append("         <include field=\"" + groupby.get(i) + "\"/>");
        }

        return sb.toString();
    }

    /**
     * Builds untyped per-field include elements with plain literals: Count gives 1, Sum gives the
     * operand or 0 when it is null, and CountIf gives 1 or 0. Unlike getCalculationNew, conditions
     * are not wrapped in notnull, and only SumIf's operation gets a notnull guard.
     */
    public String getForwardCalculation() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        
        int size = aggregateFields.size();

        AggregateField aggField = null;
        ArrayList<AggregateOperation> operations = null;
        String name = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            operations = aggField.operations;
            if (aggField.function.equals("Count")) {
                sb.append("            <include field=\"").append(name).append("\">1</include>\n");
            } else if (aggField.function.equals("Sum")){
                //<include field="Sum">if(notnull(volume)) then volume else 0</include>
                String operation = operations.get(0).operation;
                operation = getNormalizedXMLString(operation);
                sb.append("            <include field=\"").append(name).append("\">if(notnull(").append(operation).append(")) then ").append(operation).append(" else 0").append("</include>");
            } else if (aggField.function.equals("CountIf")){
                //<include field="Count">if(Depth>0) then 1 else 0</include>
                String condition = operations.get(0).condition;
                condition = getNormalizedXMLString(condition);
                sb.append("            <include field=\"").append(name).append("\">if(").append(condition).append(") then 1 else 0</include>\n");
            } else if(aggField.function.equals("SumIf")){
                String operation = getNormalizedXMLString(operations.get(0).operation);
                String condition = getNormalizedXMLString(operations.get(0).condition);
                sb.append("            <include field=\"").append(name).append("\">");
                // The condition has already gone through getNormalizedXMLString here, so the
                // default test compares the normalized text.
                if ("default".equals(condition)) {
                    // With no ';' the default branch is the only one, and it closes the include.
                    sb.append(operation).append("</include>\n");
                } else {
                    sb.append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                      append(operation).append(")) then ").append(operation);
                }
                int opSize = operations.size();
                for (int j=1; j<opSize; j++) {
                    operation = operations.get(j).operation;
                    operation = getNormalizedXMLString(operation);
                    condition = operations.get(j).condition;
                    condition = getNormalizedXMLString(condition);
                    if (!"default".equals(condition)) {
                        sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                        append(operation).append(")) then ").append(operation);
                    } else {
                        sb.append(" else ").append(operation).append("</include>\n");
                    }                                                      
                }
            }
        } //about each field

        return sb.toString();
    }
    
    /**
     * Negated counterpart of getForwardCalculation in the same shape: Count gives -1, Sum and
     * SumIf negate the operand, and CountIf gives -1 or 0.
     */
    public String getReverseCalculation() throws NullValueException, TupleException {
        StringBuffer sb = new StringBuffer();
        
        int size = aggregateFields.size();

        AggregateField aggField = null;
        ArrayList<AggregateOperation> operations = null;
        String name = null;
        for (int i=0; i<size; i++) {
            aggField = aggregateFields.get(i);
            name = aggField.name;
            operations = aggField.operations;
            if (aggField.function.equals("Count")) {
                sb.append("            <include field=\"").append(name).append("\">-1</include>\n");
            } else if (aggField.function.equals("Sum")){
                //<include field="Sum">if(notnull(volume)) then -volume else 0</include>
                String operation = operations.get(0).operation;
                operation = getNormalizedXMLString(operation);
                sb.append("            <include field=\"").append(name).append("\">if(notnull(").append(operation).append(")) then -").append(operation).append(" else 0").append("</include>");
            } else if (aggField.function.equals("CountIf")){
                //<include field="Count">if(Depth>0) then -1 else 0</include>
                String condition = operations.get(0).condition;
                condition = getNormalizedXMLString(condition);
                sb.append("            <include field=\"").append(name).append("\">if(").append(condition).append(") then -1 else 0</include>\n");
            } else if(aggField.function.equals("SumIf")){
                String operation = getNormalizedXMLString(operations.get(0).operation);
                String condition = getNormalizedXMLString(operations.get(0).condition);
                sb.append("            <include field=\"").append(name).append("\">");
                // As in getForwardCalculation, the default test compares the already normalized
                // condition.
                if ("default".equals(condition)) {
                    // With no ';' the default branch is the only one, and it closes the include.
                    sb.append("-").append(operation).append("</include>\n");
                } else {
                    sb.append("if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                      append(operation).append(")) then -").append(operation);
                }
                int opSize = operations.size();
                for (int j=1; j<opSize; j++) {
                    operation = operations.get(j).operation;
                    operation = getNormalizedXMLString(operation);
                    condition = operations.get(j).condition;
                    condition = getNormalizedXMLString(condition);
                    if (!"default".equals(condition)) {
                        sb.append(" else if(").append(condition).append(getNormalizedXMLString("&&notnull(")).
                        append(operation).append(")) then -").append(operation);
                    } else {
                        sb.append(" else -").append(operation).append("</include>\n");
                    }                                                      
                }
            }
        } //about each field

        return sb.toString();
    }
    
    
    
    @Override
    public String filename() {
        return null;
    }
    

    @Override
    protected void doBuild() {
        //do nothing here, everything done in build()
    }

    //assocated aggregation operations
    class AggregateOperation {
        /**
         * condition holds the guard text: "true" for Sum, "default" for the closing SumIf branch
         * and null for Count. operation holds the value expression and is null for Count and
         * CountIf.
         */
        String condition = null;
        String operation = null;
    }
        
    //field and associated calculation rules
    class AggregateField {
        String name = null;
        String function = null;
        /**
         * Pairs in the order build added them; for SumIf the generators treat index 0 as the first
         * branch and the rest as else branches.
         */
        ArrayList<AggregateOperation> operations = new ArrayList<>();
        
        /**
         * Appends one pair with no checks on either argument, so nulls are stored as given.
         */
        void addOperation(String condition, String operation) {
            AggregateOperation ao = new AggregateOperation();
            ao.condition = condition;
            ao.operation = operation;
            
            operations.add(ao);
        }
        
    }
}
