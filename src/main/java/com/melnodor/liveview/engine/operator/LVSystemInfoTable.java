/*
 * Publishes operating system and JVM statistics into the LVNodeInfo table of the running LiveView
 * server while forwarding each input tuple unchanged on port 0. The first tuples look up the
 * server bean through SpringUtil, retrying during a grace period. On success it inserts static
 * rows once: core count, load, total memory, OS and JVM versions, JVM home and max heap. Each
 * tuple then supplies GC counts, used memory and total memory, which are upserted only when they
 * differ from the values cached in lastValues. Load average is upserted on every tuple, and the
 * core count on a timer.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.engine.function.OSBeans;
import com.melnodor.liveview.server.core.Catalog;
import com.melnodor.liveview.server.core.LiveViewServer;
import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class LVSystemInfoTable extends OutputAdapter implements Parameterizable {
    public static final long serialVersionUID = 1565088849414L;
    private String displayName = "LVSystemInfoTable";
    /**
     * Looked up lazily by processTuple; stays null until the lookup succeeds.
     */
    LiveViewServer liveViewServer = null;
    ClusterTable clusterTable = null;
    private Logger logger;
    /**
     * Last values written to the table, keyed GCC and GCV plus the collector name for count and
     * time, and heap and maxHeap, so a row is upserted only when its value changes.
     */
    HashMap<String, Long> lastValues = new HashMap<String, Long>();
    /**
     * Once set, every later tuple is ignored and not forwarded.
     */
    private boolean dead = false;
    private final String timeField = "time";
    private final String LVNODEINFO = "LVNodeInfo";
    private final String RunningField = "Running";
    private final String ClientCountField = "ClientCount";
    private final String dequeueClientCountField = "dequeueClientCount";
    private final String totalNumberThreadsField = "totalNumberThreads";
    private final String totalMemoryField = "totalMemory";
    private final String freeMemoryField = "freeMemory";
    private final String maxMemoryField = "maxMemory";
    private final String usedMemoryField = "usedMemory";
    private final String gcCollectorsField = "gcCollectors";
    private final String GCnameField = "name";
    private final String GCCountField = "count";
    private final String GCTimeField = "timeMS";
    private final String MyIsAzulField = "MyIsAzul";
    private final String MyIsReadyField = "MyIsReady";
    private final String MAX_HEAP_NAME = "Max (MiB)";
    /**
     * Grace period in milliseconds, counted from construction, during which a failed bean lookup
     * is retried on the next tuple.
     */
    private int waitForLVBeanMS = Util.getIntSystemProperty("liveview.lvsysteminfotable.wait.lv.ms", 60000);
    private final long loadTime;
    /**
     * Minimum gap in milliseconds between refreshes of the core count row.
     */
    private int timeBetweenUpdates = Util.getIntSystemProperty("liveview.lvsysteminfotable.update.ms", 120000);
    private long lastUpdateTime;

    public LVSystemInfoTable()
    {
        setPortHints(1,1);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());
        logger = getLogger();
        // Starting point of both the bean grace period and the first core-count refresh interval.
        loadTime = System.currentTimeMillis();
        lastUpdateTime = loadTime;
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#typecheck()
    */
    @Override
    public void typecheck() throws TypecheckException
    {
        requireInputPortCount(1);
        setOutputSchema(0, getInputSchema(0));
    }

    /* (non-Javadoc)
    * @see com.melnodor.sb.operator.Operator#processTuple(int, com.melnodor.sb.Tuple)
    */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
    {
        if( dead )
        {
            return;
        }

        if( liveViewServer == null )
        {
            try {
                liveViewServer = SpringUtil.getLiveViewServer();
            } catch(Exception e) {
                // Within the grace period the tuple is dropped and the lookup is retried with the
                // next tuple; with the 60000 ms default, a failure 20 s after load just returns.
                if( ( System.currentTimeMillis() - loadTime ) < waitForLVBeanMS )
                    return;
                else
                    logger.warn(String.format("Got exception while trying to get LiveView Server bean: %s", e.getMessage(), e));
            }

            // Reached after an exception past the grace period, or when the lookup returned null
            // at any time; either way this adapter stops for good.
            if( liveViewServer == null )
            {
                dead = true;
                logger.warn(String.format("Failed to get LiveView Server bean - %s will not be updated with OS or JVM info", LVNODEINFO));
                return;
            } else {
                // Static rows are inserted once, on the tuple that first finds the server; later
                // tuples only upsert.
                Integer totalMemoryMB = OSBeans.getTotalMemoryMB();
                Integer cores = OSBeans.getNumberOfCores();
                Catalog cat = liveViewServer.getCatalog();
                clusterTable = (ClusterTable)(Object) cat.getTable(LVNODEINFO);
                clusterTable.insert(new ClusterTable.ClusterInfo("System", "Cores", "Count").value(cores.toString()));
                clusterTable.insert(new ClusterTable.ClusterInfo("System", "Cores", "LoadAvg").value(Double.toString(OSBeans.getSystemCpuLoad())));
                clusterTable.insert(new ClusterTable.ClusterInfo("System", "Memory (MiB)", null).value(totalMemoryMB.toString()));
                clusterTable.insert(new ClusterTable.ClusterInfo("System", "OS", "Version").value(System.getProperty("os.name")).info(System.getProperty("os.version")));

                clusterTable.insert(new ClusterTable.ClusterInfo("JVM", "Version", null).value(System.getProperty("java.version")).info(System.getProperty("java.vendor")));
                clusterTable.insert(new ClusterTable.ClusterInfo("JVM", "Home", null).value(System.getProperty("java.home")));
                // Bytes become MiB by integer division, so 2147483648 / 1048576 = 2048.
                clusterTable.insert(new ClusterTable.ClusterInfo("JVM", "Heap", MAX_HEAP_NAME).value(Long.toString(tuple.getLong(totalMemoryField) / (1024*1024))));
            }
        }

        // Each list element must be a tuple with name, count and timeMS fields; a collector's row
        // is rewritten only when its collection count differs from the last one written.
        List<?> gcs = tuple.getList(gcCollectorsField);
        Iterator<?> it = gcs.iterator();
        while(it.hasNext()) {
            Tuple t = (Tuple) it.next();
            String name = t.getString(GCnameField);
            Long count = t.getLong(GCCountField);
            String countKey = String.format("GCC%s", name);
            Long lastCount = lastValues.get(countKey);
            if( lastCount != null && lastCount.equals(count) )
            {
                continue;
            } else {
                String valueKey = String.format("GCV%s", name);
                Long prevTime = lastValues.get(valueKey);
                if( prevTime == null )
                {
                    prevTime = 0L;
                }
                Long thisTime = t.getLong(GCTimeField);
                // The row value is the collector's time in ms as reported by the tuple, and the
                // info column holds its collection count.
                clusterTable.upsert(new ClusterTable.ClusterInfo("JVM", "Heap", name).value(Long.toString(thisTime)).info(Long.toString(count)));
                lastValues.put(countKey, count);
                lastValues.put(valueKey, thisTime);
            }
        }

        Long lastHeap = lastValues.get("heap");
        // Used memory in MiB truncates, so 536870912 bytes gives 512, and changes below one MiB
        // cause no upsert.
        Long thisHeap = tuple.getLong(usedMemoryField) / (1024*1024);
        if( lastHeap == null || ! lastHeap.equals(thisHeap) ) {
            clusterTable.upsert(new ClusterTable.ClusterInfo("JVM", "Heap", "Current (MiB)").value(Long.toString(thisHeap)));
            lastValues.put("heap", thisHeap);
        }

        Long lastMaxHeap = lastValues.get("maxHeap");
        Long thisMaxHeap = tuple.getLong(totalMemoryField) / (1024*1024);
        // lastValues starts empty, so the first tuple upserts this row again right after the
        // insert above.
        if( lastMaxHeap == null || ! lastMaxHeap.equals(thisMaxHeap) ) {
            clusterTable.upsert(new ClusterTable.ClusterInfo("JVM", "Heap", MAX_HEAP_NAME).value(Long.toString(thisMaxHeap)));
            lastValues.put("maxHeap", thisMaxHeap);
        }


        // update OS specific values whenever we can
        clusterTable.upsert(new ClusterTable.ClusterInfo("System", "Cores", "LoadAvg").value(Double.toString(OSBeans.getSystemCpuLoad())));
        long now = System.currentTimeMillis();
        // The core count is refreshed at most once per interval; with the 120000 ms default, the
        // first refresh comes on the first tuple more than two minutes after load.
        if( now > lastUpdateTime + timeBetweenUpdates )
        {
            lastUpdateTime = now;
            Integer cores = OSBeans.getNumberOfCores();
            clusterTable.upsert(new ClusterTable.ClusterInfo("System", "Cores", "Count").value(cores.toString()));
        }

        // Tuples are forwarded unchanged, matching the output schema set in typecheck.
        sendOutput(0, tuple);
    }

    @Override
    public void init() throws StreamBaseException
    {
        super.init();
    }

    @Override
    public void shutdown()
    {

    }

}
