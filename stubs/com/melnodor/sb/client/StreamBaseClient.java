// Stand-in for the engine client's API: a client of one engine server of the cluster. The servers are
// the runner scenario's (LiveViewCluster), reached in process; any other URI fails. Each server has
// a ServerStatus stream (IsReady) and, per table T, a stream T.DataIn and a schema T.TableSchema.
package com.melnodor.sb.client;

import com.melnodor.liveview.server.util.LiveViewCluster;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class StreamBaseClient {
    private static final Schema SERVER_STATUS = new Schema("ServerStatus",
            new Schema.Field[] { new Schema.Field("IsReady", CompleteDataType.forBoolean()) });
    private static final int GOOD = 0;
    private static final int TIMED_OUT = 1;

    private final LiveViewCluster.EngineServer server;
    private final List<Tuple> pending = new ArrayList<>();

    public StreamBaseClient(String uri) throws StreamBaseException {
        server = LiveViewCluster.engineServer(uri);
        if (server == null) {
            throw new StreamBaseException("cannot connect to engine server " + uri);
        }
    }

    /** ServerStatus delivers the server's current status; the table streams carry nothing here. */
    public void subscribe(String streamName) throws StreamBaseException {
        if (!streamName.equals("ServerStatus")) {
            getStreamProperties(streamName);
            return;
        }
        Tuple status = SERVER_STATUS.createTuple();
        status.setBoolean("IsReady", server.ready);
        pending.add(status);
    }

    public DequeueResult dequeue(long timeoutMs) throws StreamBaseException {
        if (pending.isEmpty()) {
            Util.sleep(timeoutMs);
            return new DequeueResult(TIMED_OUT, new ArrayList<>());
        }
        List<Tuple> tuples = new ArrayList<>(pending);
        pending.clear();
        return new DequeueResult(GOOD, tuples);
    }

    public StreamProperties getStreamProperties(String streamName) throws StreamBaseException {
        return new StreamProperties(tableSchema(streamName, ".DataIn", "stream"));
    }

    public Schema getSchemaByName(String schemaName) throws StreamBaseException {
        return tableSchema(schemaName, ".TableSchema", "schema");
    }

    private Schema tableSchema(String name, String suffix, String kind) throws StreamBaseException {
        Schema schema = name.endsWith(suffix) ? server.tables.get(name.substring(0, name.length() - suffix.length())) : null;
        if (schema == null) {
            throw new StreamBaseException("no " + kind + " " + name + " on engine server");
        }
        return schema;
    }

    public void close() throws StreamBaseException {
        pending.clear();
    }
}
