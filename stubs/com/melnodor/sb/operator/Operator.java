// Stand-in for the engine's API (the engine itself is not here): the base of every operator the
// engine hosts. It keeps what the host gives an operator (names, input schemas, the container's
// runtime environment) and what the operator declares (port hints, output schemas, runnables), and
// hands every sent tuple to the host.
package com.melnodor.sb.operator;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Operator {
    public enum LogLevel { ERROR, WARN, INFO, DEBUG, TRACE }

    /** A typecheck failure that names the operator and, where given, its property. */
    public static class PropertyTypecheckException extends TypecheckException {
        public PropertyTypecheckException(Operator op, String property, String message, Throwable cause) {
            super(op.getName() + ": property " + property + ": " + message);
            initCause(cause);
        }

        public PropertyTypecheckException(Operator op, String message, Throwable cause) {
            super(op.getName() + ": " + message);
            initCause(cause);
        }
    }

    /** An object that operators of one container share by key. */
    public interface SharedObject {
        void startObject() throws StreamBaseException;

        void resumeObject() throws StreamBaseException;

        void suspendObject() throws StreamBaseException;

        void shutdownObject() throws StreamBaseException;
    }

    public interface SharedObjectManager {
        SharedObject getSharedObject(String key);

        void registerSharedObject(String key, SharedObject object) throws StreamBaseException;
    }

    /** Receives every tuple an operator sends. */
    public interface OutputListener {
        void sent(Operator op, int port, Tuple tuple) throws StreamBaseException;
    }

    /** What one container gives its operators: its name, shared objects, query tables and the host's output. */
    public static class RuntimeEnvironment implements SharedObjectManager {
        /** The environment that operators created from now on belong to; the host sets it before it creates one. */
        public static volatile RuntimeEnvironment current = new RuntimeEnvironment("default", (op, port, tuple) -> { });

        private final String containerName;
        private volatile OutputListener listener;
        private final Map<String, SharedObject> sharedObjects = new ConcurrentHashMap<>();
        public final Map<String, TableAccessor> tables = new HashMap<>();

        public RuntimeEnvironment(String containerName, OutputListener listener) {
            this.containerName = containerName;
            this.listener = listener;
        }

        public String getContainerName() {
            return containerName;
        }

        /** Set by the host: where the operators' sent tuples go. */
        public void setListener(OutputListener listener) {
            this.listener = listener;
        }

        public SharedObjectManager getSharedObjectManager() {
            return this;
        }

        @Override
        public SharedObject getSharedObject(String key) {
            return sharedObjects.get(key);
        }

        @Override
        public void registerSharedObject(String key, SharedObject object) throws StreamBaseException {
            sharedObjects.put(key, object);
            object.startObject();
        }

        /** Shuts down every shared object, as the container does when it stops. */
        public void shutdown() throws StreamBaseException {
            for (SharedObject object : sharedObjects.values()) {
                object.shutdownObject();
            }
            sharedObjects.clear();
        }
    }

    private final RuntimeEnvironment env = RuntimeEnvironment.current;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private String name = getClass().getSimpleName();
    private String displayName;
    private String shortDisplayName;
    private int inputPortHint;
    private int outputPortHint;
    private Schema[] inputSchemas = new Schema[0];
    private final Map<Integer, Schema> outputSchemas = new HashMap<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean running = true;

    public abstract void typecheck() throws TypecheckException;

    public abstract void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

    public void init() throws StreamBaseException {
    }

    public void resume() throws Exception {
    }

    public void shutdown() {
    }

    public Logger getLogger() {
        return logger;
    }

    /** slf4j has no level to set at run time: the host's logging settings decide. */
    public static void setLogLevel(Logger logger, LogLevel level) throws StreamBaseException {
        logger.debug("log level {} asked for", level);
    }

    public void setPortHints(int inputPorts, int outputPorts) {
        this.inputPortHint = inputPorts;
        this.outputPortHint = outputPorts;
    }

    public int getInputPortHint() {
        return inputPortHint;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setShortDisplayName(String name) {
        this.shortDisplayName = name;
    }

    public String getName() {
        return name;
    }

    /** Set by the host. */
    public void setName(String name) {
        this.name = name;
    }

    public String getFullyQualifiedName() {
        return getContainerName() + "." + name;
    }

    public String getContainerName() {
        return env.getContainerName();
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return env;
    }

    /** Set by the host: one schema per connected input port. */
    public void setInputSchemas(Schema... schemas) {
        this.inputSchemas = schemas.clone();
    }

    public void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.length != count) {
            throw new TypecheckException(name + " needs " + count + " input ports, has " + inputSchemas.length);
        }
    }

    public Schema getInputSchema(int port) {
        return port < inputSchemas.length ? inputSchemas[port] : null;
    }

    public Schema setOutputSchema(int port, Schema schema) {
        outputSchemas.put(port, schema);
        return schema;
    }

    public Schema getOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public Schema getRuntimeOutputSchema(int port) {
        return outputSchemas.get(port);
    }

    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        env.listener.sent(this, port, tuple);
    }

    public TableAccessor getTableAccessor(String tableName) throws StreamBaseException {
        TableAccessor accessor = env.tables.get(tableName);
        if (accessor == null) {
            throw new StreamBaseException("no query table " + tableName + " in container " + getContainerName());
        }
        return accessor;
    }

    /** Finds a named resource on the class path, else in the working folder. */
    public InputStream getResourceContents(String resourceName) throws ResourceNotFoundException {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (in != null) {
            return in;
        }
        try {
            return new FileInputStream(new File(resourceName));
        } catch (FileNotFoundException e) {
            throw new ResourceNotFoundException("resource " + resourceName + " not found");
        }
    }

    public void registerRunnable(Runnable runnable, boolean daemon) {
        Thread thread = new Thread(runnable, name + "-" + threads.size());
        thread.setDaemon(daemon);
        threads.add(thread);
    }

    public boolean shouldRun() {
        return running;
    }

    /** Called by the host once the operator is resumed: starts its registered runnables. */
    public void startRunnables() {
        threads.forEach(Thread::start);
    }

    /** Called by the host after shutdown(): the runnables see shouldRun() false and are waited for. */
    public void stopRunnables(long waitMs) throws InterruptedException {
        running = false;
        for (Thread thread : threads) {
            thread.interrupt();
            thread.join(waitMs);
        }
    }
}
