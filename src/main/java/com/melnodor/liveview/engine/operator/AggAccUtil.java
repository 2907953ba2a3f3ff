/*
 * Builds string keys that identify one aggregate accumulator per shard, connection and query.
 */
package com.melnodor.liveview.engine.operator;

/**
 * Helpers shared by the aggregate accumulator operators.
 */
public class AggAccUtil
{
	/**
	 * The key of the shared accumulator of one query slice: Shard:SID:QID.
	 * 
	 * @param shardNumber the shard the slice holds
	 * @param connectionID the client connection (CQSConnectionID)
	 * @param queryID the query (CQSQueryID)
	 * @return one key per shard, connection and query
	 */
	public static String getSharedAccumulatorKey(int shardNumber, String connectionID, String queryID)
	{
		// The parts are joined with colons in argument order; for example, shard 2, connection S1
		// and query Q7 give 2:S1:Q7, and a null string part is printed as null.
		return String.format("%d:%s:%s", shardNumber, connectionID, queryID);
	}
}
