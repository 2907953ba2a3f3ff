/*
 * Checks how GetRecoveryPeer picks the peer to recover table Orders from. Each run gives it a
 * candidate list and a described cluster, feeds one DONE status, and reads back the chosen PeerURI
 * and the new Status. A candidate must be ready and must hold Orders with the same schema. Servers
 * reached through a dtmarket group must also offer external hosting.
 */
package com.melnodor.liveview.engine.recovery;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import org.junit.Test;

public class GetRecoveryPeerTest {
    private static final String ORDERS = "(id int, name string)";

    /** Runs GetRecoveryPeer for table Orders with one (Time, Status=DONE) tuple; gives "PeerURI Status". */
    private static String signal(String list, String liveview) throws Exception {
        Runner.Result r = Runner.run("operator: com.melnodor.liveview.engine.recovery.GetRecoveryPeer\n"
                + "systemProperties: {liveview.internal.username: lvintern, liveview.internal.password: pw}\n"
                + "properties: {tableName: \"'Orders'\", schema0: \"" + ORDERS + "\", initialRecoveryList: '" + list + "'}\n"
                + "inputs: [\"(Time timestamp, Status string)\"]\n"
                + "tuples: [{values: {Time: 1000, Status: DONE}}]\n"
                + "liveview: " + liveview + "\n");
        assertEquals(1, r.port(0).size());
        Tuple t = r.port(0).get(0);
        assertEquals(true, t.getBoolean("RecoverStillOnGoing"));
        return t.getString("PeerURI") + " " + t.getString("Status");
    }

    private static String engines(String secondSchema) {
        // Server a has the matching schema but is not ready, so only b can be chosen, and only
        // when its schema matches.
        return "{servers: {'sb://a:10000': {ready: false, tables: {Orders: '" + ORDERS + "'}},"
                + " 'sb://b:10000': {ready: true, tables: {Orders: '" + secondSchema + "'}}}}";
    }

    @Test
    public void choosesTheFirstReadyEngineWhoseTableSchemaMatches() throws Exception {
        // With no candidates there is no peer, and the input status DONE is left unchanged.
        assertEquals("null DONE", signal("", "{}"));
        assertEquals("sb://b:10000 ONGOING", signal("sb://a:10000,sb://b:10000", engines(ORDERS)));
        // The chosen peer is also published as a JVM-wide system property named after the table in
        // lower case.
        assertEquals("sb://b:10000", System.getProperty("liveview.recovery.peer.lvuri.orders"));
    }

    @Test
    public void aSchemaThatDiffersFailsUnlessThePeerNodeMayStartAnyway() throws Exception {
        String other = "(id long, name string)";
        assertEquals("null FAILED", signal("sb://a:10000,sb://b:10000", engines(other)));
        String allow = engines(other).replace("{servers", "{flags: {ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS: true}, servers");
        // With the flag set, a schema mismatch no longer fails: instead of a peer URI the output
        // carries a fixed marker, and recovery counts as ongoing.
        assertEquals("PeerNode-NoRecovery ONGOING", signal("sb://b:10000", allow));
    }

    @Test
    public void aDtmarketGroupGivesItsServersEngines() throws Exception {
        // e is in another group; d has no external hosting; c needs credentials and tells its engine as localhost
        String cluster = "{dtmarket: [{group: g2, lvUri: 'lv://e:10080'}, {group: g1, lvUri: 'lv://d:10080'}, {group: g1, lvUri: 'lv://c:10080'}],"
                + " servers: {'lv://c:10080': {engine: 'sb://localhost:10001', externalHosting: true, username: lvintern, password: pw},"
                + " 'lv://d:10080': {engine: 'sb://d:10000'}, 'lv://e:10080': {engine: 'sb://e:10000', externalHosting: true},"
                + " 'sb://c:10001': {tables: {Orders: '" + ORDERS + "'}}, 'sb://d:10000': {tables: {Orders: '" + ORDERS + "'}},"
                + " 'sb://e:10000': {tables: {Orders: '" + ORDERS + "'}}}}";
        // c reports its engine as localhost, so the expected peer uses c's host with that port,
        // while the system property keeps c's lv URI.
        assertEquals("sb://c:10001 ONGOING", signal("dtmarket:g1", cluster));
        assertEquals("lv://c:10080", System.getProperty("liveview.recovery.peer.lvuri.orders"));
        // Group g3 has no members, and on an eden data layer this gives the eden marker instead of
        // a failure.
        assertEquals("EdenNode-NoRecovery ONGOING", signal("dtmarket:g3", "{edenDataLayer: true, dtmarket: [{group: g1, lvUri: 'lv://c:10080'}]}"));
    }
}
