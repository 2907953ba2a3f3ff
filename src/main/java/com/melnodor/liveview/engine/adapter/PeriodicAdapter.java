/*
 * An input adapter whose run loop sends one single-field tuple on output port 0, sleeps for a
 * period read from a system property, stamps the tuple with System.nanoTime() and repeats. The
 * loop depends on typecheck having built the output schema and read the period, and on init
 * registering it. It stops once shutdown sets the flag or shouldRun turns false. Input tuples are
 * ignored.
 */
package com.melnodor.liveview.engine.adapter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * This exists to generate and send a tuple on its output port on a periodic basis.
 * The period in milliseconds is read from a named system property. 
 */
public class PeriodicAdapter extends InputAdapter implements Parameterizable, Runnable  {
	public static final long serialVersionUID = 1366887061891L;
	private Logger logger;
	private int periodMS;
	private String systemPropertyName;
	private Schema outputSchema;
	private String displayName = "Periodic Adapter";
	// set on shutdown to stop the run loop
	private AtomicBoolean shutdown = new AtomicBoolean(false);
	
    /**
     * Constructor
     */
    public PeriodicAdapter() {
        logger = getLogger();
        
        setPortHints(1, 1);
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
    }

    @Override
	public void typecheck() throws TypecheckException {
        try {
			outputSchema = ExprUtil.parseSchema("(nanoTime long)");
		} catch (SSQLException e) {
			throw new TypecheckException(e);
		}
		setOutputSchema(0, outputSchema);
		
        String propName = getSystemPropertyName();
        // tolerate quote wrapped property names
        propName = propName.replaceAll("'", "");
        String propString = Util.getSystemProperty(propName.toLowerCase(), "1000");
        // A value that is not an integer makes parseInt throw NumberFormatException out of
        // typecheck.
        periodMS = Integer.parseInt(propString);
		requireInputPortCount(1);
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        outputSchema = getOutputSchema(0);
        registerRunnable(this, true);
    }

	public void shutdown() {
		shutdown.set(true);
	}

	@Override
	public void processTuple(int port, Tuple tuple) {
		// not expecting input
	}

	@Override
	public void run() {
		// The same tuple is reused on every pass, so the first send carries an unset field because
		// the timestamp is set only after the first sleep.
		Tuple tuple = outputSchema.createTuple();
		while(shouldRun() && !shutdown.get()) {
			try {
				sendOutput(0, tuple);
			} catch (Exception e) {
				logger.warn("Exception while sending agg start tuple", e);
			}
			try {
				// An interrupt only ends this sleep early; the loop keeps going until the flag or
				// shouldRun stops it.
				Thread.sleep(periodMS);
			} catch (InterruptedException e) {
				// noop
			}
			try {
				tuple.setLong(0, System.nanoTime());
			} catch (Exception e) {
				logger.warn("Unexpected exception when setting time field", e);
			}
		}
	}

	/*
	 *  Just gets and sets
	 */
	public void setPeriodMS(int periodMS) {
		this.periodMS = periodMS;
	}

	public int getPeriodMS() {
		return periodMS;
	}

	public void setSystemPropertyName(String systemPropertyName) {
		this.systemPropertyName = systemPropertyName;
	}
	
	public String getSystemPropertyName() {
		return systemPropertyName;
	}
}
