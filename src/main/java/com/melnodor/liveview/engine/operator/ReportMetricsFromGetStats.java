/*
 * Feeds per-table statistics into the shared metrics registry. Each input tuple's first field
 * names the table; the tuple is turned into a LiveViewStatisticsData object and, unless the table
 * is listed in LVMetrics.TABLES_NOT_INCLUDED, five of its values are set as counts keyed by metric
 * name and table. It has no output ports.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.liveview.engine.schemaobjects.LiveViewStatisticsData;
import com.melnodor.liveview.server.metrics.LVMetrics;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.contrib.pojo.LazyPojoize;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

public class ReportMetricsFromGetStats extends Operator implements Parameterizable{

	public static final long serialVersionUID = 1579641501379L;

	private String displayName = "ReportMetricsFromGetStats";
	private int inputPorts = 1;
	private int outputPorts = 0;
	
	/**
	 * Fetched once at construction; when null, processTuple ignores every tuple.
	 */
	private LVMetrics metrics = LVMetrics.getInstance();
	
	private LazyPojoize<LiveViewStatisticsData> pojoizer;
	
	public ReportMetricsFromGetStats() {
		pojoizer = new LazyPojoize<LiveViewStatisticsData>(()-> new LiveViewStatisticsData(), null);
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(this.getClass().getSimpleName());
	}
	
	public void typecheck() throws TypecheckException {
		requireInputPortCount(inputPorts);
	}

	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if(metrics == null) {
			return;
		}
		// Assumes the table name sits in field 0 of the input schema.
		String table = tuple.getString(0);
		LiveViewStatisticsData data = pojoizer.apply(tuple);
		// Tables listed in LVMetrics.TABLES_NOT_INCLUDED are not reported
		if(!LVMetrics.TABLES_NOT_INCLUDED.contains(table)) {
			// Each count is recorded per table, so tables report independently.
			metrics.setCount(LVMetrics.METRIC_NAME_INBOUND_TUPLES, table, data.inboundTuplesPerSec);
			metrics.setCount(LVMetrics.METRIC_NAME_TOTAL_QUEUED_TUPLES, table, data.totalQueuedTuples);
			metrics.setCount(LVMetrics.METRIC_NAME_TOTAL_MB_USED, table, data.mbMemoryUsed);
			metrics.setCount(LVMetrics.METRIC_NAME_ROW_COUNT, table, data.recordCount);
			metrics.setCount(LVMetrics.METRIC_NAME_TOTAL_TUPLES_PUBLISHED, table, data.totalTuplesPublished);
		}
	}

	@Override
	public void init() throws StreamBaseException{
		super.init();
	}

	public void shutdown() {
		
	}
	

}
