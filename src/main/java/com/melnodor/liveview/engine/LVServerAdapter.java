/*
 * Starts the web services API in the background and reports on output port 0 whether start-up
 * succeeded. init looks up the service class by reflection and fetches its instance through the
 * static getService method. Each resume that finds the started flag clear spawns a thread that
 * calls start. The first input tuple spawns a second thread that polls resumeCompleted and then
 * calls setStateToStarted. The atomic flags carry state between the engine thread and these two
 * daemon threads, and shutdown calls stop.
 */
package com.melnodor.liveview.engine;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * This adapter starts the LiveView Web Services API on resume, marks it as
 * started once a tuple arrives, and emits a status tuple telling whether
 * start-up succeeded.
 */
public final class LVServerAdapter extends OutputAdapter
                                   implements Parameterizable {
    private static final long serialVersionUID = 7013335577442099082L;
    private final Logger logger;
    private Object server;
    private Class<?> serverClass;
    private Schema outputSchema = null;
    /**
     * Flipped by getAndSet in SetToStarted so that setStateToStarted runs at most once.
     */
    private AtomicBoolean serverStarted = new AtomicBoolean(false);
    /**
     * Set by StartSpring after a successful start, or when no server exists, and polled by
     * SetToStarted.
     */
    private AtomicBoolean resumeCompleted = new AtomicBoolean(false);
    /**
     * Keeps repeated resumes from starting a second StartSpring; it is cleared after a failed
     * start so a later resume retries.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private static final String _LV_WEB_SERVICES_NAME = "LiveView Web Services API";
    private SetToStarted setToStart = null;
    
    public LVServerAdapter() {
        super();
        super.setPortHints(1,1);
        logger = getLogger();
    }

    /**
     * sendOut writes the single Succeeded field by index 0.
     */
    private final Schema.Field[] OUTPUT_FIELDS = { new Schema.Field("Succeeded", CompleteDataType.forBoolean()) };

    @Override
    public void typecheck() throws Operator.PropertyTypecheckException, TypecheckException {
        super.setOutputSchema(0, new Schema(null,OUTPUT_FIELDS));
    }

    private final void sendOut(boolean succeeded) {
        Tuple t = outputSchema.createTuple();
        try {
            t.setBoolean(0, succeeded);
            super.sendOutput(0, t);
        } catch (Exception e) {
            logger.error("Failed to send server status tuple", e); //$NON-NLS-1$
        }
    }
    
    @Override
    public void resume() throws Exception {
        if (started.compareAndSet(false, true)) {
            StartSpring ss = new StartSpring();
            // Daemon, so a hanging start does not keep the JVM alive.
            ss.setDaemon(true);
            ss.start();
        }
    }

    @Override
	public void init() throws StreamBaseException {
		super.init();
		outputSchema = getOutputSchema(0);
		// Only the exact string "false" disables; "FALSE" does not match. When disabled, server
		// stays null, so the wait ends without any status tuple being sent.
		if (System.getProperty("liveview.start.jetty", "true").equals("false")) {
			logger.info( _LV_WEB_SERVICES_NAME + " disabled via system property 'liveview.start.jetty=false'");
			return;
		}
		try {
			serverClass = Class.forName("com.melnodor.liveview.server.core.JettyService");
			logger.debug("Found LiveView Web Services API");
			// A null target works because getService is called as a static method.
			server = invoke("getService", null);
		} catch (StreamBaseException | ClassNotFoundException e) {
			// The adapter keeps running with server null, so start, stop and setStateToStarted are
			// all skipped.
			logger.error(_LV_WEB_SERVICES_NAME + " not available. Are you in Dev mode?", e);
		}
	}

    @Override
    public void shutdown() {
        if (server != null) {
            try {
                invoke("stop", server);
            } catch (StreamBaseException e) {
                logger.warn("LiveView Web Services API shutdown error", e);
            }
        }
        super.shutdown();
        logger.info("LiveView Web Services API shutdown");
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // The tuple's content is ignored; only the first arrival starts the waiting thread.
        if (setToStart == null) {
            setToStart = new SetToStarted();
            setToStart.setDaemon(true);
            setToStart.start();
        }
    }

    @Override
    public String toString() {
        return "LVServerAdapter [logger=" + logger + ", server=" + server + ", serverClass=" + serverClass + ", serverStarted=" + serverStarted + ", started="+started.get()+"]";
    }

    // Calls a no-argument method of the service class by reflection.
    private Object invoke(String method, Object target) throws StreamBaseException {
        assert (serverClass != null) : this;
        try {
            // getMethod with no parameter types finds only public no-argument methods; reflection
            // failures are wrapped in StreamBaseException.
            return serverClass.getMethod(method).invoke(target);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new StreamBaseException(e);
        }
    }

    class StartSpring extends Thread {
        @Override
        public void run() {
            if (server != null) {
                logger.debug("LiveView Web Services API instantiated");
                try {
                    invoke("start", server);
                    logger.info("LiveView Web Services API started");
                } catch (Throwable t) {
                    // Clearing the flag lets the next resume compareAndSet succeed and retry.
                    started.set(false);
                    logger.warn("LiveView Web Services API Failed to initialize Spring", t);
                    sendOut(false);
                    return;
                }
            }
            // This is set when the server started or is null. After a failed start the waiting
            // thread polls on, until a later resume starts the server or the wait times out.
            resumeCompleted.set(true);
        }
    }

    class SetToStarted extends Thread {
        @Override
        public void run() {
            // The check runs before the decrement, so 7200 gives 7202 sleeps of 500 ms before
            // giving up, about 3601 seconds.
            int die = Util.getIntSystemProperty("liveview.startup.resume.wait", 7200); // 7200 * 500ms = 3600 s == 1 hr
            while (! resumeCompleted.get()) {
                Util.sleep(500);
                if (die-- < 0) {
                    logger.error("Failed waiting for resume complete"); //$NON-NLS-1$
                    sendOut(false);
                    return;
                }
            }
            try {
                if (! serverStarted.getAndSet(true)) {
                    // With no server, serverStarted is still set but no tuple is sent.
                    if (server != null) {
                        invoke("setStateToStarted", server); //$NON-NLS-1$
                        sendOut(true);
                    }
                }
            } catch (Throwable t) {
                logger.error(Msg.format("Failed to start"), t); //$NON-NLS-1$
                sendOut(false);
            }
        }
    }
}
