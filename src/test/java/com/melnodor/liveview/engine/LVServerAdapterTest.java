/*
 * Runs LVServerAdapter with a two-second wait and reads port 0: two input tuples give exactly one
 * output with Succeeded true, and no input gives no output.
 */
package com.melnodor.liveview.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.util.List;

import org.junit.Test;

public class LVServerAdapterTest {
    private static List<Tuple> run(String tuples) throws Exception {
        return Runner.run("operator: com.melnodor.liveview.engine.LVServerAdapter\ninputs: [\"(x int)\"]\n"
                + "tuples: [" + tuples + "]\nwaitMs: 2000\n").port(0);
    }

    @Test
    public void succeededOnceAfterResumeAndATuple() throws Exception {
        List<Tuple> out = run("{port: 0, values: {x: 1}}, {port: 0, values: {x: 2}}");
        assertEquals(1, out.size());
        assertTrue(out.get(0).getBoolean("Succeeded"));
    }

    @Test
    public void nothingIsSentBeforeATupleArrives() throws Exception {
        assertTrue(run("").isEmpty());
    }
}
