/*
 * Reports host and JVM resource figures and derives thread-count limits for loading and compiling
 * work from them. getTotalMemoryMB and getSystemCpuLoad share one lazily cached operating-system
 * bean. getLoadParallelism and getCompileParallelism follow the same rule. An explicit limit
 * property wins outright. Otherwise, when auto-scaling is on, the result is the smaller of a
 * core-based and a heap-based count, each at least 1, and when it is off the result is 1.
 */
package com.melnodor.liveview.engine.function;

import com.melnodor.sb.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

public class OSBeans {
	
    /**
     * Read once at class load; when false and no explicit limit property is set, both parallelism
     * methods return 1.
     */
    private static final boolean ENABLE_AUTO_SCALE = Util.getBooleanSystemProperty ("liveview.config.autoscale", true);

	/**
	 * Any setting of this property, or the one below, bypasses auto-scaling for the matching
	 * parallelism method.
	 */
	private static final String SET_SBAR_PARALLEL_LIMIT = "liveview.sbar.parallel.limit";
	private static final String SET_ADDCONTAINER_PARALLEL_LIMIT = "liveview.load.parallel.limit";
	
	/**
	 * Cores and heap gigabytes budgeted per concurrent task; each divides the host figure in the
	 * parallelism methods.
	 */
	private static final int NUM_CORES_PER_SBARGEN = Util.getIntSystemProperty ("liveview.cores.per.sbargen", 4);
	private static final int NUM_CORES_PER_ADDCONTAINER = Util.getIntSystemProperty ("liveview.cores.per.addcontainer", 2);
	
	private static final int GB_PER_SBARGEN = Util.getIntSystemProperty ("liveview.gb.per.sbargen", 2);
	private static final int GB_PER_ADDCONTAINER = Util.getIntSystemProperty ("liveview.gb.per.addcontainer", 2);
	
	/**
	 * Filled on first use by getTotalMemoryMB or getSystemCpuLoad and reused by both afterwards.
	 */
	private static OperatingSystemMXBean osBean = null;
	
    public static int getTotalMemoryMB() {

		Class<?> clazz = null;
		try {
			// Resolved by reflection so the method still runs where the extended bean interface is
			// absent; every failure from here on yields 0 rather than an exception.
			clazz = Class.forName("com.sun.management.OperatingSystemMXBean");
		} catch (Throwable e) {

		}

		if (clazz == null)
			return 0;

		if (osBean == null)
			osBean = ManagementFactory.getOperatingSystemMXBean();

		if (osBean == null)
			return 0;
		
		Method method;
		try {
			method = clazz.getMethod("getTotalPhysicalMemorySize");
		} catch (Throwable e) {
			return 0;
		}
		
		Object o = null;
		try {
			o = method.invoke(osBean);
		} catch (Throwable e) {
			
		}
		if (o == null)
			return 0;
		// Bytes to whole megabytes, truncated; for example 17179869184 / 1048576 = 16384.
		long totalBytes = (Long) o;
		return (int)(totalBytes / (1024*1024));
	}
    
    public static double getSystemCpuLoad() {
		
		if (osBean == null)
			osBean = ManagementFactory.getOperatingSystemMXBean();

		if (osBean == null)
			return -1.0;
		
		// Returns the bean's system load average, not a percentage; -1.0 only when no bean is
		// available.
		return osBean.getSystemLoadAverage();
	}
    
    public static String getJVMVendor() {
		return ManagementFactory.getRuntimeMXBean().getVmVendor();
    }
	  
	public static int getNumberOfCores() {
		return Runtime.getRuntime().availableProcessors(); 
	} // public static int getNumberOfCores() 
	
	public static int getMaxHeapSizeMB() {
		// Integer division truncates, so a 1.5 GB max heap reports 1536 and 1.9999 MB reports 1.
		return (int) (Runtime.getRuntime().maxMemory() / (1024*1024));
	} // public static int getMaxHeapSizeMB() 
	
	public static int getLoadParallelism() {
		if (Util.getSystemProperty(SET_ADDCONTAINER_PARALLEL_LIMIT) != null) {
			return Util.getIntSystemProperty(
				SET_ADDCONTAINER_PARALLEL_LIMIT, 1);
		} else {
			int numLoadThreads = 1;
	
			if (ENABLE_AUTO_SCALE) {
				int numCores = Runtime.getRuntime().availableProcessors();
				// A heap under 1 GB gives 0 here, which the Math.max below lifts to 1.
				int heapSizeGB = getMaxHeapSizeMB()/1024;
				numLoadThreads = Math.max(1, numCores / NUM_CORES_PER_ADDCONTAINER);
				int numLoadByMem = Math.max(1, heapSizeGB / GB_PER_ADDCONTAINER);
				// Example: 16 cores and an 8 GB heap give 16/2 = 8 by cores and 8/2 = 4 by memory,
				// so 4 threads.
				numLoadThreads = Math.min(numLoadThreads, numLoadByMem);
			} // if (ENABLE_AUTO_SCALE) 
			
			return numLoadThreads;
		} // if  (Util.getSystemProperty(SET_ADDCONTAINER_PARALLEL_LIMIT) != null) 
	} // public static int getLoadParallelism()
	
	public static int getCompileParallelism() {
		if (Util.getSystemProperty(SET_SBAR_PARALLEL_LIMIT) != null) {
			return Util.getIntSystemProperty(SET_SBAR_PARALLEL_LIMIT, 1);
		} else {
			int numSBarThreads = 1;
		
	    	if (ENABLE_AUTO_SCALE) {
				int numCores = Runtime.getRuntime().availableProcessors();
				int heapSizeGB = getMaxHeapSizeMB()/1024;
				numSBarThreads = Math.max(1, numCores / NUM_CORES_PER_SBARGEN);
				int numsbarByMem = Math.max(1, heapSizeGB / GB_PER_SBARGEN);
				// Example: 16 cores and an 8 GB heap give 16/4 = 4 by cores and 8/2 = 4 by memory,
				// so 4; with 3 cores, 3/4 = 0 is lifted to 1.
				numSBarThreads = Math.min(numSBarThreads, numsbarByMem);
		    } // if (ENABLE_AUTO_SCALE) 
		
		    return numSBarThreads;
	    } // if (Util.getSystemProperty(SET_SBAR_PARALLEL_LIMIT) != null) 
	} // public static int getCompileParallelism() 

} // public class OSBeans
