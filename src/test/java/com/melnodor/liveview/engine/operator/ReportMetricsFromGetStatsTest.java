/*
 * Feeds ReportMetricsFromGetStats three per-table stats rows and checks the metrics it sets on
 * LVMetrics.getInstance(), each keyed as metric name/table.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;

import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.sb.runtime.Runner;

import java.beans.Introspector;

import org.junit.Test;

public class ReportMetricsFromGetStatsTest {
    @Test
    public void setsEachReportedTablesCounts() throws Exception {
        Runner.Result r = Runner.run("operator: com.melnodor.liveview.engine.operator.ReportMetricsFromGetStats\n"
                + "inputs: [\"(Table string, inboundTuplesPerSec double, totalQueuedTuples long, mbMemoryUsed double,"
                + " recordCount long, totalTuplesPublished int, other string)\"]\n"
                + "tuples:\n"
                + "  - {values: {Table: Orders, inboundTuplesPerSec: 12.5, totalQueuedTuples: 3, mbMemoryUsed: 1.5, recordCount: 40, totalTuplesPublished: 90}}\n"
                + "  - {values: {Table: Trades, inboundTuplesPerSec: 2.0, totalQueuedTuples: 0, mbMemoryUsed: 0.25, recordCount: 7}}\n"
                + "  - {values: {Table: LVNodeInfo, inboundTuplesPerSec: 1.0, totalQueuedTuples: 1, mbMemoryUsed: 1.0, recordCount: 1, totalTuplesPublished: 1}}\n");
        assertEquals(0, r.errors.size());
        // The LVNodeInfo row sets nothing, Trades' missing totalTuplesPublished becomes 0.0, and
        // the other field is ignored. The check compares the instance's whole printed content in
        // key order, so any metric set on it earlier would make this fail.
        assertEquals("{InboundTuplesPerSec/Orders=12.5, InboundTuplesPerSec/Trades=2.0, RowCount/Orders=40.0, RowCount/Trades=7.0,"
                + " TotalMBUsed/Orders=1.5, TotalMBUsed/Trades=0.25, TotalQueuedTuples/Orders=3.0, TotalQueuedTuples/Trades=0.0,"
                + " TotalTuplesPublished/Orders=90.0, TotalTuplesPublished/Trades=0.0}", LVMetrics.getInstance().toString());
        // the engine learns the operator's parameters from its bean info: none
        assertEquals(0, Introspector.getBeanInfo(ReportMetricsFromGetStats.class).getPropertyDescriptors().length);
    }
}
