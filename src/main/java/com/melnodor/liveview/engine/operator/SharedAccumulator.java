/*
 * Wraps one DynAggregateAccumulator so it can be registered as an operator shared object. The
 * final field holds the accumulator given to the constructor, and getValue hands back that same
 * instance, never a copy.
 */
package com.melnodor.liveview.engine.operator;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.dynagg.DynAggregateAccumulator;

/**
 * Holds the aggregate accumulator of one query slice, shared by key amongst the operators of a
 * container (see AggAccUtil.getSharedAccumulatorKey).
 */
public class SharedAccumulator implements Operator.SharedObject
{
	private final DynAggregateAccumulator accumulator;

	public SharedAccumulator(DynAggregateAccumulator accumulator)
	{
		this.accumulator = accumulator;
	}

	public DynAggregateAccumulator getValue()
	{
		return accumulator;
	}

	/**
	 * The lifecycle callbacks do nothing, so suspending or shutting down leaves the accumulator's
	 * state as it was.
	 */
	public void resumeObject() throws StreamBaseException { }
	public void shutdownObject() throws StreamBaseException { }
	public void startObject() throws StreamBaseException { }
	public void suspendObject() throws StreamBaseException { }
}
