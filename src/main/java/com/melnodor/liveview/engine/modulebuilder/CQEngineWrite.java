/*
 * Collects a table's write settings through setters and turns them into template mappings in
 * build(). Lists and the field update rule tuple are rendered as text by ModuleText and by the two
 * private helpers. Null settings become empty text, except the delete rule. TABLENAME is empty
 * unless setTablename ran before build().
 */
package com.melnodor.liveview.engine.modulebuilder;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Builds the write module of a table: it declares the table's variables, writes each record into
 * the table under its field update rules, deletes what the delete rule matches, and publishes as
 * its template says (on each event, or periodically).
 */
public class CQEngineWrite extends BaseModule {
	private String publishType = null;
	private int publishInterval = 0;
	private List<Tuple> dataSchema = null;
	private List<String> filterIndices = null;
	private String recordDeleteRule = null;
	private Tuple fieldUpdateRule = null;
	private List<Tuple> variables = null;
	private boolean incrementalUpdate = false;
	private int numberOfConcurrentSnaps = 0;

	public CQEngineWrite(Resource resource) {
		super(resource);
	}

	public void setPublishType(String publishType) {
		this.publishType = publishType;
	}

	public void setPublishInterval(int publishInterval) {
		this.publishInterval = publishInterval;
	}

	public void setDataSchema(List<Tuple> dataSchema) {
		this.dataSchema = dataSchema;
	}

	public void setFilterIndices(List<String> filterIndices) {
		this.filterIndices = filterIndices;
	}

	public void setRecordDeleteRule(String recordDeleteRule) {
		this.recordDeleteRule = recordDeleteRule;
	}

	public void setFieldUpdateRule(Tuple fieldUpdateRule) {
		this.fieldUpdateRule = fieldUpdateRule;
	}

	public void setVariables(List<Tuple> variables) {
		this.variables = variables;
	}

	public void setIncrementalUpdate(boolean incrementalUpdate) {
		this.incrementalUpdate = incrementalUpdate;
	}

	public void setNumberOfConcurrentSnaps(int numberOfConcurrentSnaps) {
		this.numberOfConcurrentSnaps = numberOfConcurrentSnaps;
	}

	public void build() throws ResourceNotFoundException, IOException, StreamBaseException {
		clearMapping();
		addMapping("TABLENAME", ModuleText.text(tablename));
		addMapping("PUBLISH_TYPE", ModuleText.text(publishType));
		// Numbers are written as decimal text, so the defaults appear as 0.
		addMapping("PUBLISH_INTERVAL", String.valueOf(publishInterval));
		addMapping("DATA_SCHEMA", ModuleText.fields(dataSchema));
		addMapping("FILTER_INDICES", ModuleText.list(filterIndices));
		// without a delete rule no record is deleted
		addMapping("RECORD_DELETE_RULE", null == recordDeleteRule ? "false" : recordDeleteRule);
		addMapping("FIELD_UPDATE_RULES", getFieldUpdateRules());
		addMapping("VARIABLES", getVariables());
		addMapping("INCREMENTAL_UPDATE", String.valueOf(incrementalUpdate));
		addMapping("NUMBER_OF_CONCURRENT_SNAPS", String.valueOf(numberOfConcurrentSnaps));
	}

	/**
	 * @return one statement per case, in the order of the rule sets (InsertInitRules,
	 * UpdateInitRules, ...) and of their cases, such as
	 * "ON UpdateRules WHEN old.state == 'Entered' SET state = old.state;"
	 */
	private String getFieldUpdateRules() throws TupleException {
		StringBuilder sb = new StringBuilder();
		// With no rule tuple the mapping is empty text.
		if (null != fieldUpdateRule) {
			// Rule sets are visited in the order of the tuple schema's fields, and a rule set
			// whose field is null is skipped.
			for (Schema.Field ruleSet : fieldUpdateRule.getSchema().getFields()) {
				if (fieldUpdateRule.isNull(ruleSet.getName())) {
					continue;
				}
				List<Tuple> rules = fieldUpdateRule.getList(ruleSet.getName());
				// Each rule holds a Rules list of cases, and every case gives one statement with
				// its Test and assignments.
				for (Tuple rule : rules) {
					List<Tuple> cases = rule.getList("Rules");
					for (Tuple aCase : cases) {
						sb.append("ON ").append(ruleSet.getName()).append(" WHEN ").append(aCase.getString("Test")).append(" SET ");
						List<Tuple> assignments = aCase.getList("Assignments");
						// Test and Value text go in unchanged, and assignments are joined with ",
						// ". For example, Name a with Value 1 and Name b with Value x + 1 end the
						// statement with "SET a = 1, b = x + 1;".
						for (int i = 0; i < assignments.size(); i++) {
							if (0 != i) {
								sb.append(", ");
							}
							sb.append(assignments.get(i).getString("Name")).append(" = ").append(assignments.get(i).getString("Value"));
						}
						sb.append(";\n");
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * @return one declaration per variable, such as "DECLARE counter1 int;"
	 */
	private String getVariables() throws TupleException {
		StringBuilder sb = new StringBuilder();
		if (null != variables) {
			for (Tuple variable : variables) {
				// Variable name and type are copied unchanged, and a null variables list gives
				// empty text.
				sb.append("DECLARE ").append(variable.getString("variable")).append(" ").append(variable.getString("type")).append(";\n");
			}
		}
		return sb.toString();
	}

	@Override
	public String filename() {
		// A fixed file name, the same for every table.
		return "CQEngine_write.ssql";
	}
}
