/*
 * Generates the XML fragments that fill a module template for an incrementally maintained grouped
 * aggregation and registers them under fixed keys. Callers set the data source, the
 * aggregate-table tuple and the template name, then call build, which clears the mappings and
 * regenerates every fragment. Each fragment method turns Groupby and AggregateFields (each with
 * Name, Function and Operations carrying Operation and Condition) into expression text. The
 * new-row side emits positive contributions and the old-row side emits negated ones.
 * getCalculateDelta adds the new tuple's values to the old ones, and getPassDelta keeps rows where
 * any total is nonzero. getForwardCalculation and getReverseCalculation emit similar per-field
 * includes but are not called by build.
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class DataTransformer extends BaseModule{

	private static String version = "20110719.001";
	
	/**
	 * Template text loaded by setTemplatename and returned by getTemplate; null until that setter
	 * runs.
	 */
	private String template = null;
	/**
	 * Keys under which build registers the generated fragments via addMapping.
	 */
	private static final String CONNECTION = "CONNECTION";
	private static final String INCLUDE_FIELDS = "INCLUDE_FIELDS";
	private static final String CALCULATION_NEW = "CALCULATION_NEW";
	private static final String CALCULATION_OLD = "CALCULATION_OLD";
	private static final String LEAVE_SCOPE = "LEAVE_SCOPE";
	private static final String CALCULATE_DELTA = "CALCULATE_DELTA";
	private static final String PASS_DELTA = "PASS_DELTA";
	private static final String PASS_REVERSE_CALCULATION = "PASS_REVERSE_CALCULATION";
	
	// key elements
	private String dataSource = null;
	private String name = null;
	
	// aggregate fields
	private Tuple aggregateTable = null;
	/**
	 * Filled only by setAggregateTable; the fragment methods dereference groupby and
	 * aggregateFields directly, so a non-null aggregate table must be set before any of them is
	 * called.
	 */
	private List<String> groupby = null;
	private List<Tuple> aggregateFields = null;
	
	private HashMap<String, String> dataSchema = null;
	
	public DataTransformer(Resource resource) {
		super(resource);
	}
	
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setAggregateTable(Tuple aggregateTable) throws NullValueException, TupleException {
		this.aggregateTable = aggregateTable;
		
		// A null tuple clears aggregateTable but leaves name, groupby and aggregateFields as they
		// were; build then registers no fragments.
		if (null == aggregateTable) return;
		
		this.name = aggregateTable.getString("Name");
		this.groupby = aggregateTable.getList("Groupby");
		this.aggregateFields = aggregateTable.getList("AggregateFields");
	}
	
	public void setDataSchema(HashMap<String, String> dataSchema) throws NullValueException, TupleException {
		this.dataSchema = dataSchema;
	}
	
	public void setTemplatename(String templatename)
	throws ResourceNotFoundException, IOException, StreamBaseException {
		this.template = readTemplateAsString(templatename);
	}
	
	@Override
	public String getTemplate() {
		return template;
	}
	
	public void build() throws NullValueException, TupleException {
		
		// Clearing first keeps fragments from an earlier build out of a rebuild; with no aggregate
		// table the mapping stays empty.
		clearMapping();
		
		if (null != aggregateTable) {
			addMapping(CONNECTION, getDataConnection());
			addMapping(INCLUDE_FIELDS, getIncludeFields());
			addMapping(CALCULATION_NEW, getCalculationNew());
			addMapping(CALCULATION_OLD, getCalculationOld());
			addMapping(LEAVE_SCOPE, getLeaveScope());
			addMapping(CALCULATE_DELTA, getCalculateDelta());
			addMapping(PASS_DELTA, getPassDelta());
			addMapping(PASS_REVERSE_CALCULATION, getPassReverseCalculation());
		}
	}
	
	public String getDataConnection() {
		StringBuffer sb = new StringBuffer();

		// The value is an XML attribute holding a quoted string, so the quotes are written as
		// &quot;. For example, dataSource "Orders" gives
		// "&quot;Orders.DataRedistributeProcessManager.DataOut&quot;".
		sb.append("            <param name=\"connection\" value=\"&quot;"
				  + dataSource + ".DataRedistributeProcessManager.DataOut&quot;\"/>\n");
		
		return sb.toString();
	}
	
	/**
	 * Builds one include named New holding a tuple of PublisherID, every groupby field under its
	 * own name, Count as 1, and one entry per aggregate field. For example, with Groupby [Region]
	 * and one Sum field Total whose normalized Operation is O, the result is tuple(PublisherID As
	 * PublisherID,Region As Region, 1 As Count, if(notnull(O)) then O else 0 As Total).
	 */
	public String getCalculationNew()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		int size = aggregateFields.size();
		Tuple aggField = null;
		List<Tuple> operations = null;

		sb.append("            <include field=\"New\">tuple(PublisherID As PublisherID,");
		
		// add group by fields
		int gsize = groupby.size();
		for (int i = 0; i < gsize; i++) {
			sb.append(groupby.get(i)).append(" As ").append(groupby.get(i)).append(", ");
		}
		// add Count
		sb.append("1 As Count, ");
		
		for (int i = 0; i < size; i++) {
			
			aggField = aggregateFields.get(i);
			// Assigns the instance field name, replacing the value set by setAggregateTable; every
			// per-field loop in this class does the same.
			name = aggField.getString("Name");
			operations = aggField.getList("Operations");
			
			// A Function other than the four handled here appends nothing before " As name".
			if (aggField.getString("Function").equals("Count")) {
				// If function = Count, include 1 As new.Count
				// to the original tuple
				sb.append("1");
			} else if (aggField.getString("Function").equals("Sum")) {
				// If function = Sum, include operation As new.Sum
				// to the original tuple
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				sb.append("if(notnull(").append(operation)
				  .append(")) then ").append(operation).append(" else 0");
			} else if (aggField.getString("Function").equals("CountIf")) {
				// CountIf
				String condition = operations.get(0).getString("Condition");
				// Wrapping a condition C as notnull(C)&&(C) makes a null condition count as false;
				// the whole string is normalized after wrapping, so the added && goes through
				// getNormalizedXMLString too.
				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
				sb.append("if(").append(condition).append(") then 1 else 0");
			} else if (aggField.getString("Function").equals("SumIf")) {
				// SumIf
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				String condition = operations.get(0).getString("Condition");
				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
				sb.append("if(").append(condition)
				  .append(getNormalizedXMLString("&&notnull(")).append(operation)
				  .append(")) then ").append(operation);
				int opSize = operations.size();
				for (int j = 1; j < opSize; j++) {
					operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
					condition = operations.get(j).getString("Condition");
					if (!"default".equals(condition)) {
						condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
						sb.append(" else if(").append(condition)
						  .append(getNormalizedXMLString("&&notnull("))
						  .append(operation).append(")) then ").append(operation);
					} else {
						sb.append(" else ").append(operation);
					}
				}
			}

			sb.append(" As ").append(name);
			// The separator is written only between aggregate fields, not after the last.
			if (i < size - 1)
				sb.append(", ");
		}
		
		sb.append(")</include>\n");
		
		return sb.toString();
	}
	
	/**
	 * Emits one include per field with the negated contributions of getCalculationNew. Count is 0
	 * when CQSInternalID is null and -1 otherwise. A Sum field Total with operation O becomes
	 * if(notnull(O)) then -O else 0.
	 */
	public String getCalculationOld()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		int size = aggregateFields.size();
		
		sb.append("            <include field=\"Count\">if(isnull(CQSInternalID)) then 0 else -1</include>");
		
		Tuple aggField = null;
		List<Tuple> operations = null;
		
		for (int i = 0; i < size; i++) {
			
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			operations = aggField.getList("Operations");
			
			if (aggField.getString("Function").equals("Count")) {
				// Count fields use the same CQSInternalID test as the Count include above, not a
				// constant.
				sb.append("            <include field=\"").append(name)
				.append("\">if(isnull(CQSInternalID)) then 0 else -1</include>\n");
			} else if (aggField.getString("Function").equals("Sum")) {
				// If function = Sum, include -Operation(column value) As Sum
				// to the original tuple
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				sb.append("            <include field=\"").append(name).append("\">")
				  .append("if(notnull(").append(operation)
				  .append(")) then -").append(operation)
				  .append(" else 0").append("</include>");
			} else if (aggField.getString("Function").equals("CountIf")) {
				// CountIf
				String condition = operations.get(0).getString("Condition");
				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
				sb.append("            <include field=\"").append(name).append("\">if(")
				.append(condition).append(") then -1 else 0</include>\n");
			} else if (aggField.getString("Function").equals("SumIf")) {
				// SumIf
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				String condition = operations.get(0).getString("Condition");
				condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
				sb.append("            <include field=\"").append(name).append("\">")
				.append("if(").append(condition)
				.append(getNormalizedXMLString("&&notnull("))
				.append(operation).append(")) then -").append(operation);
				int opSize = operations.size();
				for (int j = 1; j < opSize; j++) {
					operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
					condition = operations.get(j).getString("Condition");
					if (!"default".equals(condition)) {
						condition = getNormalizedXMLString("notnull(" + condition + ")&&(" + condition + ")");
						sb.append(" else if(").append(condition)
						  .append(getNormalizedXMLString("&&notnull("))
						  .append(operation).append(")) then -").append(operation);
					} else {
						// The default branch negates its operation like the others.
						sb.append(" else -").append(operation);
					}
				}
				// The include closes after the last branch, whether or not it is the default.
				sb.append("</include>\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * The expression is true when any groupby field differs from the New tuple's value. For
	 * example, [Region, Desk] gives Region!=New.Region||Desk!=New.Desk, and an empty groupby
	 * leaves the value empty.
	 */
	public String getLeaveScope() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("         <param name=\"expression.0\" value=\"");
		
		int size = groupby.size();
		for (int i = 0; i < size; i++) {
			if (0 != i) {
				sb.append("||");
			}
			sb.append(groupby.get(i)).append("!=New.").append(groupby.get(i));
		}
		
		sb.append("\"/>");
		
		return sb.toString();
	}
	
	/**
	 * Takes PublisherID and the groupby values from New, adds New's Count and each aggregate to
	 * the current value, then drops New. When the current values come from getCalculationOld and
	 * New from getCalculationNew, an update in the same group gives Count -1+1 = 0, and a Sum
	 * moving from 5 to 8 gives -5+8 = 3.
	 */
	public String getCalculateDelta()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<replace field=\"PublisherID\">New.PublisherID</replace>");
		int size = groupby.size();
		for (int i = 0; i < size; i++) {
			sb.append("<replace field=\"").append(groupby.get(i)).append("\">New.")
			  .append(groupby.get(i)).append("</replace>");
		}
		
		sb.append("<replace field=\"Count\">Count+New.Count</replace>");
		size = aggregateFields.size();
		Tuple aggField = null;
		// This local name shadows the instance field, so this method leaves the field unchanged.
		String name = null;
		for (int i = 0; i < size; i++) {
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			sb.append("<replace field=\"").append(name).append("\">").append(name)
			  .append("+New.").append(name).append("</replace>");
		}
		sb.append("<remove field=\"New\"/>");
		
		return sb.toString();
	}
	
	/**
	 * The filter passes a row when Count or any aggregate is nonzero. For example, fields [Total,
	 * N] give 0!=Count||0!=Total||0!=N, so a delta that nets to zero everywhere is dropped.
	 */
	public String getPassDelta()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("<param name=\"expression.0\" value=\"0!=Count||");
		int size = aggregateFields.size();
		Tuple aggField = null;
		String name = null;
		for (int i = 0; i < size; i++) {
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			if (0 != i)
				sb.append("||");
			sb.append("0!=").append(name);
		}
		sb.append("\"/>");
		
		return sb.toString();
	}
	
	/**
	 * Lists PublisherID, the groupby fields, Count and each aggregate name, in that order.
	 */
	public String getPassReverseCalculation()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		sb.append("         <include field=\"PublisherID\"/>\n");
		int size = groupby.size();
		for (int i = 0; i < size; i++) {
			sb.append("         <include field=\"")
			  .append(groupby.get(i)).append("\"/>");
		}
		
		sb.append("         <include field=\"Count\"/>");
		size = aggregateFields.size();
		Tuple aggField = null;
		String name = null;
		for (int i = 0; i < size; i++) {
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			sb.append("         <include field=\"").append(name).append("\"/>");
		}
		return sb.toString();
	}
	
	/**
	 * Lists only PublisherID and the groupby fields, not Count or the aggregates.
	 */
	public String getIncludeFields()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("         <include field=\"PublisherID\"/>\n");
		
		// add group by fields
		int size = groupby.size();
		for (int i = 0; i < size; i++) {
			sb.append("         <include field=\""+groupby.get(i)+"\"/>");
		}
		
		return sb.toString();
	}
	
	/**
	 * Emits one include per field with positive contributions. Unlike getCalculationNew,
	 * conditions are only normalized, not wrapped in a notnull guard. The "default" test is made
	 * on the normalized Condition.
	 */
	public String getForwardCalculation()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		int size = aggregateFields.size();
		Tuple aggField = null;
		List<Tuple> operations = null;
		
		for (int i = 0; i < size; i++) {
			
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			operations = aggField.getList("Operations");
			
			if (aggField.getString("Function").equals("Count")) {
				// If function = Count, include 1 to the original tuple
				sb.append("            <include field=\"").append(name).append("\">1</include>\n");
			} else if (aggField.getString("Function").equals("Sum")) {
				// If function = Sum, include Operation(column value) As Sum
				// to the original tuple
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				sb.append("            <include field=\"").append(name).append("\">")
				  .append("if(notnull(").append(operation)
				  .append(")) then ").append(operation)
				  .append(" else 0").append("</include>");
			} else if (aggField.getString("Function").equals("CountIf")) {
				// CountIf
				String condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
				sb.append("            <include field=\"").append(name).append("\">if(")
				.append(condition).append(") then 1 else 0</include>\n");
			} else if (aggField.getString("Function").equals("SumIf")) {
				// SumIf
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				String condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
				sb.append("            <include field=\"").append(name).append("\">")
				.append("if(").append(condition)
				.append(getNormalizedXMLString("&&notnull("))
				.append(operation).append(")) then ").append(operation);
				int opSize = operations.size();
				for (int j = 1; j < opSize; j++) {
					operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
					condition = getNormalizedXMLString(operations.get(j).getString("Condition"));
					if (!"default".equals(condition)) {
						sb.append(" else if(").append(condition)
						  .append(getNormalizedXMLString("&&notnull("))
						  .append(operation).append(")) then ").append(operation);
					} else {
						sb.append(" else ").append(operation);
					}
				}
				sb.append("</include>\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Mirrors getForwardCalculation with every contribution negated; Count becomes -1 and a
	 * default branch becomes else -operation.
	 */
	public String getReverseCalculation()
	throws NullValueException, TupleException {
		
		StringBuffer sb = new StringBuffer();
		int size = aggregateFields.size();
		Tuple aggField = null;
		List<Tuple> operations = null;
		
		for (int i = 0; i < size; i++) {
			
			aggField = aggregateFields.get(i);
			name = aggField.getString("Name");
			operations = aggField.getList("Operations");
			
			if (aggField.getString("Function").equals("Count")) {
				// If function = Count, include -1 to the original tuple
				sb.append("            <include field=\"").append(name).append("\">-1</include>\n");
			} else if (aggField.getString("Function").equals("Sum")) {
				// If function = Sum, include -Operation(column value) As Sum
				// to the original tuple
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				sb.append("            <include field=\"").append(name).append("\">")
				  .append("if(notnull(").append(operation)
				  .append(")) then -").append(operation)
				  .append(" else 0").append("</include>");
			} else if (aggField.getString("Function").equals("CountIf")) {
				// CountIf
				String condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
				sb.append("            <include field=\"").append(name).append("\">if(")
				.append(condition).append(") then -1 else 0</include>\n");
			} else if (aggField.getString("Function").equals("SumIf")) {
				// SumIf
				String operation = getNormalizedXMLString(operations.get(0).getString("Operation"));
				String condition = getNormalizedXMLString(operations.get(0).getString("Condition"));
				sb.append("            <include field=\"").append(name).append("\">")
				.append("if(").append(condition)
				.append(getNormalizedXMLString("&&notnull("))
				.append(operation).append(")) then -").append(operation);
				int opSize = operations.size();
				for (int j = 1; j < opSize; j++) {
					operation = getNormalizedXMLString(operations.get(j).getString("Operation"));
					condition = getNormalizedXMLString(operations.get(j).getString("Condition"));
					if (!"default".equals(condition)) {
						sb.append(" else if(").append(condition)
						  .append(getNormalizedXMLString("&&notnull("))
						  .append(operation).append(")) then -").append(operation);
					} else {
						sb.append(" else -").append(operation);
					}
				}
				sb.append("</include>\n");
			}
		}
		
		return sb.toString();
	}
	
	@Override
	public String filename() {
		return "DataTransformer.sbapp";
	}
	
}
