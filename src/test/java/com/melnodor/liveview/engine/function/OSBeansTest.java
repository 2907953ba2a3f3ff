/*
 * Compares the OSBeans figures with the JVM's own and checks how load and compile parallelism are
 * derived or overridden by system properties.
 */
package com.melnodor.liveview.engine.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OSBeansTest {
    @Test
    public void figuresOfThisMachine() {
        assertEquals(Runtime.getRuntime().availableProcessors(), OSBeans.getNumberOfCores());
        assertEquals(Runtime.getRuntime().maxMemory() / (1024 * 1024), OSBeans.getMaxHeapSizeMB());
        assertTrue(OSBeans.getTotalMemoryMB() > 0);
        assertEquals(System.getProperty("java.vm.vendor"), OSBeans.getJVMVendor());
    }

    @Test
    public void explicitLimitFirstElseSmallerOfCoreAndMemoryBounds() {
        int cores = Runtime.getRuntime().availableProcessors();
        int heapGB = OSBeans.getMaxHeapSizeMB() / 1024;
        // Load takes half the cores and compile a quarter, each at least 1 and capped by half the
        // heap in GB: 8 cores and a 4096 MB heap give load min(4, 2) = 2 and compile min(2, 2) =
        // 2.
        assertEquals(Math.min(Math.max(1, cores / 2), Math.max(1, heapGB / 2)), OSBeans.getLoadParallelism());
        assertEquals(Math.min(Math.max(1, cores / 4), Math.max(1, heapGB / 2)), OSBeans.getCompileParallelism());
        System.setProperty("liveview.load.parallel.limit", "7");
        System.setProperty("liveview.sbar.parallel.limit", "9");
        try {
            assertEquals(7, OSBeans.getLoadParallelism());
            assertEquals(9, OSBeans.getCompileParallelism());
        } finally {
            // Cleared in finally so the limits don't leak into other tests.
            System.clearProperty("liveview.load.parallel.limit");
            System.clearProperty("liveview.sbar.parallel.limit");
        }
    }
}
