/*
 * Runs the system-table monitor on a temporary folder holding three existing logs, while a second
 * thread changes a row once the new log appears. It then checks old-log trimming, the warning for
 * an unknown table, and the content of the bzip2 log. oldFile makes sparse files of a set size and
 * age, and System.err is captured to read the warning.
 */
package com.melnodor.liveview.engine.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.liveview.server.table.system.ClusterTable;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.runtime.Runner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.tools.bzip2.CBZip2InputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonitorSystemTablesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets the length without writing data, then backdates the modification time by hoursOld
     * hours, so 48 hours is 172,800,000 ms.
     */
    private File oldFile(String name, long bytes, long hoursOld) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(bytes);
        }
        f.setLastModified(System.currentTimeMillis() - hoursOld * 3600_000L);
        return f;
    }

    @Test
    public void logsTheSnapshotAndChangesToABzip2FileAndTrimsOldLogs() throws Exception {
        File dir = tmp.getRoot();
        // With oldest.hours 24 and max.size.mb 1, the 48-hour log and the 1.6 MB log are gone
        // afterwards, while the 0.7 MB two-hour-old log stays.
        oldFile("LVSystemTables_aged.log.bz2", 10, 48);
        oldFile("LVSystemTables_big.log.bz2", 1_600_000, 3);
        oldFile("LVSystemTables_kept.log.bz2", 700_000, 2);
        Thread changer = new Thread(() -> {
            try {
                // Waits for the monitor's own log, named with a 14-digit stamp, then pauses 600 ms
                // so the update follows the snapshot in the file.
                while (dir.list((d, n) -> n.matches("LVSystemTables_\\d{14}\\.log\\.bz2")).length == 0) {
                    Thread.sleep(50);
                }
                Thread.sleep(600);
                ((ClusterTable) SpringUtil.getLiveViewServer().getCatalog().getTable("LVNodeInfo"))
                        .upsert(new ClusterTable.ClusterInfo("JVM", "Heap", "Current (MiB)").value("300"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        // The autoflushing stream collects the warning for LVNoSuchTable, and finally restores err
        // even if the run throws.
        System.setErr(new PrintStream(logged, true));
        try {
            changer.start();
            Runner.run("operator: com.melnodor.liveview.engine.adapter.MonitorSystemTables\n"
                    + "systemProperties: {liveview.lvtables.list: 'LVNodeInfo,LVNoSuchTable',"
                    + " liveview.lvmonitor.systemtables.run.sleep.ms: 100, liveview.lvmonitor.systemtables.flush.interval.sec: 1,"
                    + " liveview.lvmonitor.systemtables.oldest.hours: 24, liveview.lvmonitor.systemtables.max.size.mb: 1}\n"
                    + "properties: {monitorPath: '" + dir + "'}\n"
                    + "liveview: {tables: {LVNodeInfo: [{Category: JVM, Item: Heap, Name: 'Current (MiB)', Value: '100'},"
                    + " {Category: System, Item: OS, Name: Version, Value: Linux, Info: '6.1'}]}}\n"
                    + "tuples: [{values: {}}]\n"
                    + "waitMs: 5000\n");
            // The join is bounded so a stuck changer can't hang the test.
            changer.join(1000);
        } finally {
            System.setErr(err);
        }
        assertTrue(logged.toString(), logged.toString().contains("WARN com.melnodor.liveview.engine.adapter.MonitorSystemTables"
                + " - Problem logging table: LVNoSuchTable (no table LVNoSuchTable)"));
        String[] files = dir.list();
        // Digits sort before letters, so the new timestamped log is files[0] and the kept log is
        // files[1].
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("LVSystemTables_kept.log.bz2", files[1]);
        String text;
        try (InputStream in = new FileInputStream(new File(dir, files[0]))) {
            // Ant's CBZip2InputStream expects the BZ signature to be consumed already, so those
            // two bytes are read and checked first.
            assertEquals('B', in.read());
            assertEquals('Z', in.read());
            text = new String(new CBZip2InputStream(in).readAllBytes(), StandardCharsets.UTF_8);
        }
        // Each timestamp with milliseconds and a zone offset becomes TIME, so the lines can be
        // compared exactly.
        String[] lines = text.replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[-+]\\d{4}", "TIME").split("\n");
        assertTrue(text, lines[0].matches("# SystemTableLogger V1\\.6 .* Host: .* Version: NA Log: 1"));
        // Snapshot rows are A with row numbers 1 and 2, and the missing Info prints as null.
        // Quotes inside the bracketed value are doubled as in CSV, and the later change is a U row
        // for row 1 with value 300.
        assertEquals(String.join("\n",
                "#LVNodeInfo: (Category string, Item string, Name string, Value string, Info string)",
                "#LVNodeInfo: SnapshotBegin TIME",
                "LVNodeInfo, TIME, A, 1, \"[\"\"JVM\"\",\"\"Heap\"\",\"\"Current (MiB)\"\",\"\"100\"\",null]\"",
                "LVNodeInfo, TIME, A, 2, \"[\"\"System\"\",\"\"OS\"\",\"\"Version\"\",\"\"Linux\"\",\"\"6.1\"\"]\"",
                "#LVNodeInfo: SnapshotEnd TIME",
                "LVNodeInfo, TIME, U, 1, \"[\"\"JVM\"\",\"\"Heap\"\",\"\"Current (MiB)\"\",\"\"300\"\",null]\"",
                "#LVNodeInfo: TIME Closed."), String.join("\n", Arrays.copyOfRange(lines, 1, 8)));
        assertTrue(lines[8].startsWith("# Shutdown "));
    }
}
