// Stand-in for the engine's part in hosting one operator (the engine itself is not here). It reads
// a YAML scenario, creates the operator in a container, sets its properties through its own
// setters, gives it one schema per input port, typechecks, inits and resumes it, starts its
// runnables, feeds it the scenario's tuples, waits, shuts it down, and prints every tuple it sends
// as "out <port>: <tuple>".
//   java -cp "target/classes:target/lib/*" com.melnodor.sb.runtime.Runner SCENARIO.yaml
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.RuntimeEnvironment;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Runner {
    /** One tuple an operator sent, copied when it was sent. */
    public static class Sent {
        public final int port;
        public final Tuple tuple;

        Sent(int port, Tuple tuple) {
            this.port = port;
            this.tuple = tuple;
        }

        public String toString() {
            return "out " + port + ": " + tuple.toString(true);
        }
    }

    /** What a run gave: the operator, what it sent, and its typecheck failure or processTuple exceptions. */
    public static class Result {
        public Operator operator;
        public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
        public TypecheckException typecheckError;
        public final List<Exception> errors = new ArrayList<>();

        /** The tuples sent on one port, in order. */
        public List<Tuple> port(int port) {
            List<Tuple> tuples = new ArrayList<>();
            synchronized (sent) {
                sent.stream().filter(s -> s.port == port).forEach(s -> tuples.add(s.tuple));
            }
            return tuples;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner SCENARIO.yaml");
            System.exit(2);
        }
        Map<String, Object> scenario = new Yaml().load(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        Result result = run(scenario, null, System.out);
        result.operator.getRuntimeEnvironment().shutdown();
        if (result.typecheckError != null) {
            System.out.println("typecheck failed: " + result.typecheckError.getMessage());
            System.exit(1);
        }
        System.exit(0);
    }

    /** Runs a scenario given as YAML text in a container of its own. */
    public static Result run(String yaml) throws Exception {
        return run(new Yaml().<Map<String, Object>>load(yaml), null, null);
    }

    /** Runs a scenario given as YAML text in the given container, whose shared objects and tables stay. */
    public static Result run(String yaml, RuntimeEnvironment env) throws Exception {
        return run(new Yaml().<Map<String, Object>>load(yaml), env, null);
    }

    @SuppressWarnings("unchecked")
    static Result run(Map<String, Object> scenario, RuntimeEnvironment env, PrintStream out) throws Exception {
        Map<String, Object> props = (Map<String, Object>) scenario.getOrDefault("systemProperties", Collections.emptyMap());
        props.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        com.melnodor.liveview.server.util.LiveViewCluster.load((Map<String, Object>) scenario.get("liveview"));
        Result result = new Result();
        RuntimeEnvironment container = env != null ? env
                : new RuntimeEnvironment(String.valueOf(scenario.getOrDefault("container", "default")), null);
        container.setListener((op, port, tuple) -> {
            Sent sent = new Sent(port, tuple.copy());
            result.sent.add(sent);
            if (out != null) {
                out.println(sent);
            }
        });
        RuntimeEnvironment.current = container;
        TableAccessorImpl.addTables(container.tables, (Map<String, Map<String, Object>>) scenario.get("tables"));
        Operator op = (Operator) Class.forName((String) scenario.get("operator")).getDeclaredConstructor().newInstance();
        result.operator = op;
        if (scenario.containsKey("name")) {
            op.setName((String) scenario.get("name"));
        }
        Map<String, Object> properties = (Map<String, Object>) scenario.getOrDefault("properties", Collections.emptyMap());
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            setProperty(op, property.getKey(), property.getValue());
        }
        List<String> inputs = (List<String>) scenario.get("inputs");
        Schema[] schemas = new Schema[inputs == null ? op.getInputPortHint() : inputs.size()];
        for (int i = 0; i < schemas.length; i++) {
            schemas[i] = ExprUtil.parseSchema(inputs == null ? "()" : inputs.get(i));
        }
        op.setInputSchemas(schemas);
        try {
            op.typecheck();
        } catch (TypecheckException e) {
            result.typecheckError = e;
            return result;
        }
        op.init();
        op.resume();
        op.startRunnables();
        for (Map<String, Object> input : (List<Map<String, Object>>) scenario.getOrDefault("tuples", Collections.emptyList())) {
            int port = ((Number) input.getOrDefault("port", 0)).intValue();
            try {
                Tuple tuple = schemas[port].createTuple();
                Map<String, Object> values = (Map<String, Object>) input.getOrDefault("values", Collections.emptyMap());
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    tuple.setField(value.getKey(), value.getValue());
                }
                op.processTuple(port, tuple);
            } catch (Exception e) {
                result.errors.add(e);
                (out != null ? out : System.err).println("error on port " + port + ": " + e);
            }
        }
        Thread.sleep(((Number) scenario.getOrDefault("waitMs", 0)).longValue());
        op.shutdown();
        op.stopRunnables(1000);
        return result;
    }

    /** Calls the operator's setter for a property, with the value converted to the setter's parameter type. */
    private static void setProperty(Operator op, String property, Object value) throws Exception {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : op.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                try {
                    method.invoke(op, convert(value, method.getParameterTypes()[0]));
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                return;
            }
        }
        throw new IllegalArgumentException(op.getClass().getName() + " has no setter for property " + property);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object convert(Object value, Class<?> type) throws Exception {
        String text = String.valueOf(value);
        if (type == String.class) {
            return value == null ? null : text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(text.trim());
        } else if (type == Schema.class) {
            return ExprUtil.parseSchema(text);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text.trim());
        }
        return value;
    }
}
