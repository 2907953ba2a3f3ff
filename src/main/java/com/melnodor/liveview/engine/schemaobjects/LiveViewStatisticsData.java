/*
 * Plain mutable holder of one statistics reading with no behaviour; callers set and read its
 * public fields directly.
 */
package com.melnodor.liveview.engine.schemaobjects;

/**
 * One statistics tuple of a table, as plain fields named like the tuple's fields.
 */
public class LiveViewStatisticsData {

	public double inboundTuplesPerSec;
	public long totalQueuedTuples;
	public double mbMemoryUsed;
	public long recordCount;
	public long totalTuplesPublished;

}
