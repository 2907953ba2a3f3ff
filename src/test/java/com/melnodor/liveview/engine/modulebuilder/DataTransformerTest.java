/*
 * Builds a DataTransformer from the template that a hosted QueryServerGlobalProcessorBuilder
 * operator finds, and fills it from an aggregate table tuple shaped like the one
 * ConfigurationProcessor emits. The rendered text is then checked for several things: no keyword
 * is left unfilled, and it holds the data source stream, the include expression generated for each
 * aggregate function, the group-change predicate, the replace and remove steps and the all-zero
 * test. Finally the text is parsed as XML.
 */
package com.melnodor.liveview.engine.modulebuilder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.runtime.Runner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

public class DataTransformerTest {

	@Test
	public void fillsEveryKeywordOfItsTemplateFromTheAggregateTable() throws Exception {
		// the Resource: a hosted builder operator, whose engine lookup finds the template
		Runner.Result host = Runner.run("""
			operator: com.melnodor.liveview.engine.modulebuilder.QueryServerGlobalProcessorBuilder
			inputs: ["()"]
			""");
		// an aggregate table as ConfigurationProcessor gives it
		Tuple table = ExprUtil.parseSchema("(Name string, PublishInterval int, PublishAll bool, Groupby list(string),"
				+ " AggregateFields list(tuple(Name string, Function string,"
				+ " Operations list(tuple(Condition string, Operation string)))))").createTuple();
		// Only Name, Groupby and AggregateFields are set, so PublishInterval and PublishAll stay
		// null.
		table.setField("Name", "BySymbol");
		table.setField("Groupby", List.of("Symbol", "Account"));
		// One aggregate per function kind: Count has no Operations, Sum has only an Operation,
		// CountIf has only a Condition, and SumIf has condition/operation pairs, where the pair
		// with Condition "default" becomes the else branch.
		table.setField("AggregateFields", List.of(
				Map.of("Name", "Trades", "Function", "Count"),
				Map.of("Name", "Volume", "Function", "Sum", "Operations", List.of(Map.of("Operation", "Qty"))),
				Map.of("Name", "Big", "Function", "CountIf", "Operations", List.of(Map.of("Condition", "Qty>100"))),
				Map.of("Name", "Buys", "Function", "SumIf", "Operations", List.of(
						Map.of("Condition", "Side=='B'", "Operation", "Qty"),
						Map.of("Condition", "default", "Operation", "0"))),
				Map.of("Name", "Sells", "Function", "SumIf", "Operations", List.of(
						Map.of("Condition", "Side=='S'", "Operation", "if(Qty<0) then 0 else Qty")))));

		// The hosted operator must be a Resource for this cast to succeed; build() runs only after
		// every setter, because it reads what they stored.
		DataTransformer dt = new DataTransformer((Resource) host.operator);
		dt.setTemplatename("DataTransformer.sbapp");
		dt.setDataSource("Orders");
		dt.setAggregateTable(table);
		dt.build();
		String text = dt.toString();

		// The whole text is the failure message, so a leftover % keyword can be seen in place.
		assertFalse(text, text.contains("%"));
		// The data source "Orders" becomes the stream path
		// Orders.DataRedistributeProcessManager.DataOut; inside the XML attribute its quotes
		// appear as &quot;.
		assertTrue(text.contains("value=\"&quot;Orders.DataRedistributeProcessManager.DataOut&quot;\""));
		// Expressions are XML-escaped, so > shows as &gt; and && as &amp;&amp;. Count adds "1 As
		// Count" next to the Trades count, and Sum guards its operation with notnull so that a
		// null Qty contributes 0.
		assertTrue(text.contains("<include field=\"New\">tuple(PublisherID As PublisherID,Symbol As Symbol, Account As Account,"
				+ " 1 As Count, 1 As Trades, if(notnull(Qty)) then Qty else 0 As Volume,"
				+ " if(notnull(Qty&gt;100)&amp;&amp;(Qty&gt;100)) then 1 else 0 As Big,"));
		// The Sells condition has no "default" pair, so its include has no else branch; the
		// operation is negated after "then".
		assertTrue(text.contains("<include field=\"Sells\">if(notnull(Side=='S')&amp;&amp;(Side=='S')&amp;&amp;notnull(if(Qty&lt;0)"
				+ " then 0 else Qty)) then -if(Qty&lt;0) then 0 else Qty</include>"));
		// The "default" pair of Buys, with Operation 0, becomes "else -0".
		assertTrue(text.contains("<include field=\"Buys\">if(notnull(Side=='B')&amp;&amp;(Side=='B')&amp;&amp;notnull(Qty)) then -Qty else -0</include>"));
		// The two Groupby fields give a change predicate against New, joined with ||: Symbol then
		// Account.
		assertTrue(text.contains("value=\"Symbol!=New.Symbol||Account!=New.Account\""));
		// Sells is the last aggregate, so its replace step is followed directly by removing the
		// New field.
		assertTrue(text.contains("<replace field=\"Sells\">Sells+New.Sells</replace><remove field=\"New\"/>"));
		// The zero test lists Count first and then every aggregate in table order, joined with ||.
		assertTrue(text.contains("value=\"0!=Count||0!=Trades||0!=Volume||0!=Big||0!=Buys||0!=Sells\""));
		// Count comes right after the last Groupby field; the run of spaces between them belongs
		// to the template's layout.
		assertTrue(text.contains("<include field=\"Account\"/>         <include field=\"Count\"/>"));
		// the filled module is well-formed XML
		DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}
}
