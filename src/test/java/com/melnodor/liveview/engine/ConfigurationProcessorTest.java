/*
 * Drives the configuration processor through the test runner, with YAML file tuples on input port
 * 0 and go triggers on ports 1 and 2, and checks what comes out of its output ports. The file
 * helper wraps any content as a block scalar, table adds a minimal table with an ID key and a
 * Configuration block, and config reaches the nested Configuration tuple. The tests cover include
 * blocks, dependency order, global processors and publishers, sends of only the new tables, system
 * property overrides and field chaining.
 */
package com.melnodor.liveview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConfigurationProcessorTest {
    private static final String HEAD = "operator: com.melnodor.liveview.engine.ConfigurationProcessor\n"
            + "inputs: [\"(FileType string, FileContent string, Filename string)\", \"(go bool)\", \"(go bool)\"]\n";

    /**
     * Indents every content line by eight spaces so it sits inside the FileContent block, and
     * Filename is never set. The strip matters when content ends in a newline: "A\n" becomes eight
     * spaces, A, a newline and eight spaces, and the trailing spaces are cut before the final
     * newline is added.
     */
    private static String file(String type, String content) {
        return "  - port: 0\n    values:\n      FileType: " + type + "\n      FileContent: |\n"
                + ("        " + content.replace("\n", "\n        ")).replaceAll(" +$", "") + "\n";
    }

    /**
     * extra is appended at column zero after the Configuration block, so it adds top-level keys
     * such as Dependencies or DataTransformation.
     */
    private static String table(String name, String extra) {
        return file("ymal", "TableName: " + name + "\nPrimaryKey: ID\nFields:\n  - field: ID long\n"
                + "Configuration:\n  DataDir: /data\n  LoadOnServerStart: 'on'\n" + extra);
    }

    private static Tuple config(Tuple table) throws Exception {
        return table.getTuple("Configuration");
    }

    @Test
    public void includeTablesGlobalProcessorAndEmbeddedPublisher() throws Exception {
        Runner.Result r = Runner.run(HEAD + "tuples:\n"
                + file("include", "# shared blocks\n@conf:\nConfiguration:\n  DataDir: /data\n  LoadOnServerStart: 'on'\n"
                        + "@fields:\n  - field: Symbol string true\n  - field: Price double\n")
                + file("ymal", "TableName: Orders\nDependencies: Prices\nPrimaryKey: ID\nFields:\n  - field: ID long\n"
                        + "@include:fields@\nIndices:\n  - index: \"ID:auto\"\n  - index: Symbol\n@include:conf@")
                + file("ymal", "# prices\nTableName: Prices\nPrimaryKey: Symbol\nFields:\n@include:fields@\n"
                        + "Configuration:\n  PublishInterval: 500\n")
                + file("ymal", "GlobalProcessorName: Redistributor\nDependencies: Orders\nConfiguration:\n  ModuleName: GP000\n"
                        + "  ModuleFolder: DataRedistributeProcessor\n  IOMappings:\n    - M: \"P.DB = q.r\"\n  Properties:\n    - KeepDays: 28\n")
                + file("ymal", "EmbeddedPublisherName: RealtimeImpl\nConfiguration:\n  ModuleName: EPC\n  ModuleFolder: EPC\n"
                        + "  ContainerConnections: lvQueryContainer\n")
                + "  - {port: 1, values: {go: true}}\n  - {port: 2, values: {go: true}}\n");
        assertTrue(r.errors.isEmpty());
        // Prices comes first although its file came second, because Orders lists it as a
        // dependency.
        assertEquals(Arrays.asList("Prices", "Orders"), r.port(0).get(0).getList("TableList"));
        List<Tuple> all = r.port(1).get(0).getList("TableConfigurationList");
        // Port 4 sends each table configuration as its own tuple, matching the list on port 1 item
        // for item.
        assertEquals(r.port(4), all);
        Tuple orders = all.get(1);
        assertEquals(Arrays.asList("Prices", "LiveViewStatistics"), orders.getList("Dependencies"));
        assertEquals("/data", config(orders).getString("DataDir"));
        // Through the @conf include, the quoted 'on' becomes true, while Prices, whose
        // Configuration lacks the flag, reads false below.
        assertTrue(config(orders).getBoolean("LoadOnServerStart"));
        assertEquals("Realtime", orders.getString("PublishType"));
        List<Tuple> fields = orders.getTuple("SchemaDefination").getList("SchemaDefinationList");
        assertEquals("ID", fields.get(0).getString("name"));
        // ID is both primary key and auto-increment, matching the ID:auto index, and the included
        // Symbol field is both secondary key and case-insensitive.
        assertTrue(fields.get(0).getBoolean("IsPrimaryKey") && fields.get(0).getBoolean("IsAutoIncr"));
        assertTrue(fields.get(1).getBoolean("IsSecondaryKey") && fields.get(1).getBoolean("IsCaseInsensitive"));
        // The first index lists only ID, without the :auto suffix.
        assertEquals(Arrays.asList("ID"), ((Tuple) orders.getTuple("Indices").getList("IndicesList").get(0)).getList("Indices"));
        assertEquals(500, config(all.get(0)).getInt("PublishInterval"));
        assertFalse(config(all.get(0)).getBoolean("LoadOnServerStart"));

        assertEquals(r.port(2), r.port(5));
        Tuple gp = r.port(2).get(0).getTuple("Configuration");
        assertEquals("GP000", gp.getString("ModuleName"));
        // The mapping P.DB = q.r is split at the equals sign, and its right side becomes the
        // Assignor.
        assertEquals("q.r", ((Tuple) gp.getList("IOMappings").get(0)).getString("Assignor"));
        assertEquals("28", ((Tuple) gp.getList("Properties").get(0)).getString("value"));
        List<Tuple> publishers = r.port(3);
        assertEquals(2, publishers.size());
        assertEquals(Arrays.asList("lvQueryContainer"), publishers.get(0).getTuple("Configuration").getList("ContainerConnections"));
        // Port 3 carries the publisher and then a tuple with a null name; only the real publisher
        // reaches port 6.
        assertTrue(publishers.get(1).isNull("EmbeddedPublisherName"));
        assertEquals(publishers.subList(0, 1), r.port(6));
    }

    @Test
    public void missingDependencyStillListsTableAndEachTriggerSendsOnlyNewTables() throws Exception {
        // The first go on port 1 follows only A and the second only B, so each send holds just the
        // tables added since the previous one, and the missing dependency Gone doesn't stop A.
        Runner.Result r = Runner.run(HEAD + "tuples:\n" + table("A", "Dependencies: Gone\n")
                + "  - {port: 1, values: {go: true}}\n" + table("B", "") + "  - {port: 1, values: {go: true}}\n"
                + "  - {port: 2, values: {go: true}}\n");
        assertEquals(Arrays.asList("A"), r.port(0).get(0).getList("TableList"));
        assertEquals(Arrays.asList("B"), r.port(0).get(1).getList("TableList"));
        assertEquals(2, r.port(4).size());
        // With no global processor file, the go on port 2 yields nothing on port 2, while port 3
        // still gets one tuple.
        assertTrue(r.port(2).isEmpty());
        assertEquals(1, r.port(3).size());
    }

    @Test
    public void systemPropertyOverridesEveryTablesFlag() throws Exception {
        try {
            // The system properties apply to every table and override the table's own 'on', and
            // the value ON counts as true.
            Runner.Result r = Runner.run("systemProperties: {streambase.cqs.load-on-server-start: 'off', streambase.cqs.build-on-server-start: 'ON'}\n"
                    + HEAD + "tuples:\n" + table("A", "") + "  - {port: 1, values: {go: true}}\n");
            Tuple conf = config(r.port(4).get(0));
            assertFalse(conf.getBoolean("LoadOnServerStart"));
            assertTrue(conf.getBoolean("BuildOnServerStart"));
            assertFalse(conf.getBoolean("BuildSbarOnServerStart"));
        } finally {
            // The runner set these properties in this JVM, so they are cleared to keep them out of
            // other tests.
            System.clearProperty("streambase.cqs.load-on-server-start");
            System.clearProperty("streambase.cqs.build-on-server-start");
        }
    }

    @Test
    public void fieldChainingGivesIdChainingTransformerWithTargetAndKeyFields() throws Exception {
        Runner.Result r = Runner.run(HEAD + "tuples:\n" + file("ymal", "TableName: A\nPrimaryKey: ID\nFields:\n"
                + "  - field: ID long\n  - field: Symbol string\n  - field: ClientId string\n  - field: RejectReason string\n"
                + "Configuration:\n  DataDir: /data\nFieldChaining:\n  - TargetField: RejectReason\n    keys:\n      - Symbol|ClientId\n")
                + table("B", "DataTransformation:\n  SourceTable: A\nFieldChaining:\n  - TargetField: ID\n    keys:\n      - ID\n")
                + "  - {port: 1, values: {go: true}}\n");
        // a DataTransformation section without Transformers keeps its source and takes the ID-chaining transformer
        Tuple transformation = r.port(4).get(1).getTuple("DataTransformation");
        assertEquals("A", transformation.getString("SourceTable"));
        assertEquals(1, transformation.getList("Transformers").size());
        // Table A's FieldChaining, with target RejectReason and keys Symbol|ClientId, produces one
        // transformer using FIXIDChainingBuilder.
        Tuple transformer = (Tuple) r.port(4).get(0).getTuple("DataTransformation").getList("Transformers").get(0);
        assertEquals("com.melnodor.liveview.engine.DataTransformation.FIXIDChainingBuilder", transformer.getString("Builder"));
        List<Tuple> properties = transformer.getList("Properties");
        // The property names are key0, Key1 and Key2 exactly as written, and key0 carries the
        // target field.
        assertEquals(Arrays.asList("key0", "Key1", "Key2"), Arrays.asList(properties.get(0).getString("name"),
                properties.get(1).getString("name"), properties.get(2).getString("name")));
        assertEquals("RejectReason", properties.get(0).getString("value"));
    }
}
