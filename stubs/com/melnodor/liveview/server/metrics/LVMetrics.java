// Stand-in for the server's metrics: keeps the last count set for each metric and table, and logs
// it. toString() lists the counts. The server's own system tables are not reported.
package com.melnodor.liveview.server.metrics;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LVMetrics {
    public static final String METRIC_NAME_INBOUND_TUPLES = "InboundTuplesPerSec";
    public static final String METRIC_NAME_TOTAL_QUEUED_TUPLES = "TotalQueuedTuples";
    public static final String METRIC_NAME_TOTAL_MB_USED = "TotalMBUsed";
    public static final String METRIC_NAME_ROW_COUNT = "RowCount";
    public static final String METRIC_NAME_TOTAL_TUPLES_PUBLISHED = "TotalTuplesPublished";
    public static final Set<String> TABLES_NOT_INCLUDED = Set.of("LiveViewStatistics", "LVSessionQueries", "LVTables",
            "LVSessions", "LVSessionPublishers", "LVAlertRulesStatus", "LVNodeInfo");

    private static final Logger logger = LoggerFactory.getLogger(LVMetrics.class);
    private static final LVMetrics INSTANCE = new LVMetrics();
    private final Map<String, Double> counts = new TreeMap<>();

    public static LVMetrics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCount(String metricName, String table, double value) {
        counts.put(metricName + "/" + table, value);
        logger.info("metric {} of table {} = {}", metricName, table, value);
    }

    public synchronized String toString() {
        return counts.toString();
    }
}
