/*
 * Runs PeriodicAdapter for 500 ms, with the period read from the system property whose name
 * systemPropertyName gives as a quoted expression string.
 */
package com.melnodor.liveview.engine.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.List;

import org.junit.Test;

public class PeriodicAdapterTest {
    private static List<Tuple> run(String systemProperties) throws Exception {
        return Runner.run("operator: com.melnodor.liveview.engine.adapter.PeriodicAdapter\n" + systemProperties
                + "properties: {systemPropertyName: \"'test.periodic.ms'\"}\nwaitMs: 500\n").port(0);
    }

    @Test
    public void sendsNanoTimeEveryPeriodFromTheNamedProperty() throws Exception {
        List<Tuple> out = run("systemProperties: {test.periodic.ms: 50}\n");
        System.clearProperty("test.periodic.ms");
        // At 50 ms, a 500 ms run yields at least four tuples; the first has a null nanoTime and
        // later ones increase.
        assertTrue(out.size() >= 4);
        assertTrue(out.get(0).isNull("nanoTime"));
        assertTrue(out.get(2).getLong("nanoTime") > out.get(1).getLong("nanoTime"));
    }

    @Test
    public void periodIsOneSecondWhenThePropertyIsUnset() throws Exception {
        // When the property is unset, the period is one second, so only the first tuple arrives
        // within 500 ms.
        assertEquals(1, run("").size());
    }
}
