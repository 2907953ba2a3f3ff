/*
 * Runs InProcessSbargen on tuples whose args list is passed on, and checks each output: an exit
 * code, plus the input's fields repeated under an input_ prefix. It also checks that typecheck
 * rejects an input without a list(string) args field.
 */
package com.melnodor.liveview.engine.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.Runner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class InProcessSbargenTest {
    private static final String OP = "operator: com.melnodor.liveview.engine.operator.InProcessSbargen\n";

    @Test
    public void emitsExitCodeBesideTheInput() throws Exception {
        // A real temporary file gives the first tuple a path that exists; the second tuple names
        // the same path with .missing appended, which does not exist.
        File app = File.createTempFile("table", ".sbapp");
        app.deleteOnExit();
        List<Tuple> out = Runner.run(OP + "inputs: [\"(args list(string), Tablename string)\"]\ntuples:\n"
                + "  - {port: 0, values: {args: [\"-o\", \"" + app.getPath() + "\"], Tablename: T1}}\n"
                + "  - {port: 0, values: {args: [\"" + app.getPath() + ".missing\"], Tablename: T2}}\n").port(0);
        assertEquals(0, out.get(0).getInt("exitcode"));
        assertEquals(Arrays.asList("-o", app.getPath()), out.get(0).getList("input_args"));
        assertEquals("T1", out.get(0).getString("input_Tablename"));
        assertTrue(out.get(0).isNull("stdout"));
        assertEquals(1, out.get(1).getInt("exitcode"));
        assertEquals("T2", out.get(1).getString("input_Tablename"));
        // a failure is forwarded too when the input has no Tablename
        out = Runner.run(OP + "inputs: [\"(args list(string))\"]\ntuples: [{port: 0, values: {args: [\"" + app.getPath() + ".missing\"]}}]\n").port(0);
        assertEquals(1, out.get(0).getInt("exitcode"));
    }

    @Test
    public void argsMustBeAListOfStrings() throws Exception {
        // The first schema gives args the wrong element type, and the second has no args field at
        // all.
        assertNotNull(Runner.run(OP + "inputs: [\"(args list(int))\"]\n").typecheckError);
        assertNotNull(Runner.run(OP + "inputs: [\"(arguments list(string))\"]\n").typecheckError);
    }
}
