package com.melnodor.liveview.engine.adapter;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.org.apache.tools.bzip2.CBZip2OutputStream;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * This OutputAdapter logs the updates of a set of LiveView system tables to bzip2 compressed files
 * in MonitorPath. Logging starts when any tuple arrives on the input port.
 * <pre>
 *  MonitorPath (String)
 *   - The directory to write the log files to.
 *  MonitorURI (String, default is empty)
 *   - To use a URI other than the default to connect to, set this. The default is lvs or lv to the local host and port.
 *  ProxyServiceName (String, default is null)
 *   - To monitor tables through a proxy service instead of directly, set this to the name of the proxy service.
 * </pre>
 * The list of tables can be given as a comma delimited -Dliveview.lvtables.list="LVSessions,LVTables".
 * Otherwise all system tables are logged, or only the service related ones when
 * {@link LiveViewProperties.Server#LIVEVIEW_SERVICES_ONLY} is set.
 * 
 * The security credentials for the default connection are read from system properties.
 * <pre>
 *   -Dliveview.internal.username=...
 *   -Dliveview.internal.password=...
 * </pre>
 * 
 * Periodically the logs will be trimmed by age and by size.  
 * Too old is controlled by -Dliveview.lvmonitor.systemtables.oldest.hours
 * Too much space is controlled by -Dliveview.lvmonitor.systemtables.max.size.mb
 * How often the trim checks run is controlled by -Dliveview.lvmonitor.systemtables.trim.check.min
 */
public class MonitorSystemTables extends OutputAdapter implements Parameterizable, Runnable {
	public static final long serialVersionUID = 1404867160881L;
	private Logger logger;
	private String MonitorPath;
	private String MonitorURI;
	private String ProxyServiceName = null;
	private String displayName = "Monitor System Tables";
	private String LOG_VERSION = "V1.6"; // bump this when format of log file changes
	private AtomicBoolean startMonitoring = new AtomicBoolean(false);
	// for lvconn
	private String LV_PORT = Util.getSystemProperty("liveview.port", "10080");
	private String LV_SSL_PORT = Util.getSystemProperty("liveview.ssl.port", "-1");
	// how often to roll to a new log file in minutes
	private int LOG_ROLL_PERIOD_M = Util.getIntSystemProperty("liveview.lvtables.rolllog.min", (60*24));
	// number written into the header of each new log
	private int logNumber = 1;
	// how often to check for log trim, that will delete the oldest when too old or too big
	private int TRIM_CHECK_MIN = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.trim.check.min", 60);
	// how old to let the log(s) get in hours 
	private long LOG_OLDEST_HOURS = Util.getLongSystemProperty("liveview.lvmonitor.systemtables.oldest.hours", 720L); // 30 days
	// max size of all log storage in MB, the oldest files are deleted beyond this
	private int LOG_MAX_MB = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.max.size.mb", 100);
	// loop run time
	private int RUN_SLEEP_MS = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.run.sleep.ms", 10000);
	// interval to flush the log
	private int FLUSH_INTERVAL_S = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.flush.interval.sec", 60);
	// approximate bytes written to the current log
	private AtomicInteger writeOffset = new AtomicInteger(0);
	
	// size of the current log in MB at which to roll to a new log file
	private int LOG_ROLL_SIZE = Util.getIntSystemProperty("liveview.lvmonitor.systemtables.log.roll.size.mb", 1000);
	
	// used to identify the current file when trimming
	private String currentLogFile = null;
	
	// log the connection credentials when connecting
	private static final boolean lvauthDebugCredentials = Boolean.parseBoolean(Util.getSystemProperty("liveview-security-auth-debug-credentials", "false"));
	// main connection to LiveView
	private LiveViewConnection lvconn = null;
	// the current file to append to
	private AtomicReference<PrintStream> printStream = new AtomicReference<PrintStream>();
	// these will be monitored
	private String[] tableList;

	private static final String requestedList = Util.getSystemProperty("liveview.lvtables.list");

	// set when connecting
	private String lvVersion = "NA";
	
    /**
     * Constructor
     */
    public MonitorSystemTables() {
        logger = getLogger();
        
        setPortHints(1, 0);
        setDisplayName(displayName);
        setShortDisplayName(this.getClass().getSimpleName());
        setMonitorPath("");
        // The size roll compares writeOffset against this many million characters, so a zero or
        // negative value would roll on every pass of the run loop.
        if (LOG_ROLL_SIZE < 1) {
            LOG_ROLL_SIZE = 1;
            logger.warn("liveview.lvmonitor.systemtables.log.roll.size.mb must be 1 or greater. Forcing to 1.");
        }
    }

    @Override
	public void typecheck() throws TypecheckException {
        // nothing
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        if (null != requestedList) {
        	// Setting the property replaces the default list entirely. Each comma separated name
        	// becomes its own query.
        	tableList = requestedList.split(","); // allow this to be empty, log nothing, None not some special string
        } else {
	        if (LiveViewProperties.Server.LIVEVIEW_SERVICES_ONLY) {
	            tableList = new String[] {
	                    "LVSessionQueries", // hot tables that could carry big payloads
	                    "LVTables",  // service ref here
	                    "LVSessions", // services contribute here
	                    "LVSessionPublishers",
	                    "LVAlertRulesStatus",
	                    "LVNodeInfo"
	            };
	        	
	        } else {
	            tableList = new String[] {
	                    "LiveViewStatistics",
	                    "LVSessionQueries", // hot tables that could carry big payloads
	                    "LVTables",  // service ref here
	                    "LVSessions", // services contribute here
	                    "LVSessionPublishers",
	                    "LVAlertRulesStatus",
	                    "LVNodeInfo"
	            };
	        }
        }
        // run() owns the connection, the rolling and the trimming, so no work starts until the
        // runtime starts that thread.
        registerRunnable(this, true);
    }


	@Override
	public void shutdown() {
		// Clearing this ends the run loop, and exceptionRaised stops writing.
		startMonitoring.set(false);
		if (lvconn != null) {
			lvconn.close();
			lvconn = null;
		}
		PrintStream localPS = printStream.get();
		if (localPS != null) {
			localPS.println(Msg.format("# Shutdown {0}", new Date()));
			localPS.close();
			localPS = null;
		}
	}
	
	// register query for each table
	private class TableLogger extends AbstractQueryListener {
		private final String tableName;
		// YYYY-MM-DD HH:MM:SS.msz
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ"); 
		private StringBuilder sb = new StringBuilder();
		private CSV.FormatInfo csvInfo = new CSV.FormatInfo('"', ',', null, null);
		private final int fixedWriteOverhead;
		
		public TableLogger(final String tableName) throws LiveViewException {
			this.tableName = tableName;
			Table table;
			try {
				table = lvconn.getTable(tableName);
			} catch (LiveViewException e) {
				logger.debug(null, e);
				throw e;
			}
            Schema tableSchema = new Schema(null, table.getFields());
            if (printStream.get() != null) {
            	printStream.get().println(Msg.format("#{0}: {1}", tableName, tableSchema.toHumanString()));
            }
			// Fixed text per data line: the table name, the sample separator and timestamp text
			// (37 chars), and 1 for the line end. For "LVTables" that is 8 + 37 + 1 = 46.
			fixedWriteOverhead = tableName.length() + ", 2020-04-08 15:50:02.162-0400, A, , ".length() +1;
		}

		@Override
		public void tupleAdded(TupleAddedEvent event) {
			sb.setLength(0);
			// The JSON list is written as one quoted CSV field, so commas inside it do not split
			// the line's columns. sb is reused across events on this listener.
			StringBuilder csvJSON = CSV.writeField(sb, csvInfo, false, TupleJSONUtil.toJSONListString(event.getTuple()), false); // need to avoid creating a string
			PrintStream ps = printStream.get();
			if (ps != null) {
				// This counts characters before bzip2 compression, so writeOffset tracks
				// uncompressed output, not file size on disk.
				int size = csvJSON.length() + event.getKey().toString().length() + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("{0}, {1}, A, {2}, {3}", tableName, sdf.format(new Date()), event.getKey().toString(), csvJSON));
			}
		}

		@Override
		public void tupleUpdated(TupleUpdatedEvent event) {
			sb.setLength(0);
			StringBuilder csvJSON = CSV.writeField(sb, csvInfo, false, TupleJSONUtil.toJSONListString(event.getTuple()), false); // need to avoid creating a string
			PrintStream ps = printStream.get();
			if (ps != null) {
				int size = csvJSON.length() + event.getKey().toString().length() + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("{0}, {1}, U, {2}, {3}", tableName, sdf.format(new Date()), event.getKey().toString(), csvJSON));
			}
		}

		@Override
		public void tupleRemoved(TupleRemovedEvent event) {
			String stringJSON;
			// A removed event can arrive without a tuple; the literal null keeps the column count
			// the same.
			if (event.getTuple() == null) {
				stringJSON = "null";
			} else {
				sb.setLength(0);
				CSV.writeField(sb, csvInfo, false, TupleJSONUtil.toJSONListString(event.getTuple()), false);
				stringJSON = sb.toString();
			}
			PrintStream ps = printStream.get();
			if (ps != null) {
				int size = stringJSON.length() + event.getKey().toString().length() + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("{0}, {1}, R, {2}, {3}", tableName, sdf.format(new Date()), event.getKey().toString(), stringJSON));
			}
		}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event) {
			PrintStream ps = printStream.get();
			if (ps != null) {
				// A fixed estimate of the "SnapshotBegin" marker text; the line is not measured.
				int size = 16 + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("#{0}: SnapshotBegin {1}", tableName, sdf.format(new Date())));
			}
		}

		@Override
		public void snapshotEnd(EndSnapshotEvent event) {
			PrintStream ps = printStream.get();
			if (ps != null) {
				int size = 14 + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("#{0}: SnapshotEnd {1}", tableName, sdf.format(new Date())));
			}
		}
				
		@Override
		public void exceptionRaised(QueryExceptionEvent event) {
			logger.debug(null, event.getException());
			PrintStream ps = printStream.get();
			// Exceptions are written only while monitoring is active, so errors raised while
			// shutdown closes the connection are only debug logged.
			if (startMonitoring.get() && ps != null) {
				// An exception without a message is written as "null".
				String message = String.valueOf(event.getException().getMessage());
				int size = 15 + message.length() + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("#{0}: {1} Exception: {2}", tableName, sdf.format(new Date()), message));
			}
		}

		@Override
		public void queryClosed(QueryClosedEvent event) {
			PrintStream ps = printStream.get();
			if (ps != null) {
				int size = 10 + fixedWriteOverhead;
				writeOffset.addAndGet(size);
				ps.println(Msg.format("#{0}: {1} Closed.", tableName, sdf.format(new Date())));
			}
		}
	};
	
	@Override
	public void run() {
		// wait for start
		while(shouldRun() && !startMonitoring.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
		
		// getNewLog returns null when the file cannot be opened; listeners then write nothing
		// until a later roll succeeds.
		printStream.set(getNewLog());
		int count = 0; // big flush interval so we're not hitting the disk all the time
		// Sleep passes per flush. Defaults: 60 / (10000/1000) = 6, and count++ > 6 flushes every
		// 8th pass, about 80 s. Math.max stops a sleep under 1000 ms from dividing by zero.
		int countLimit = FLUSH_INTERVAL_S / Math.max(1, (RUN_SLEEP_MS/1000));
		long lastroll = System.currentTimeMillis();
		// Backdated one trim period so the first pass trims right away.
		long lastTrimCheck = System.currentTimeMillis() - (TRIM_CHECK_MIN * 60*1000);
		while(shouldRun() && startMonitoring.get()) {
			long lastConnectAttempt = System.currentTimeMillis();
			if (lvconn == null || !lvconn.isConnected()) {
				lvVersion = connect();
				// connect() leaves lvconn null on any failure.
				if (lvconn == null) {
					// failed quickly, sleep before retrying
					if (System.currentTimeMillis() - lastConnectAttempt < 750) {
						// don't use RUN_SLEEP_MS, could be longer
						Util.sleep(1000); 
					}
					// Skips the flush, roll, trim and normal sleep until a connection exists.
					continue;
				}					
				// Queries die with their connection, so they are registered again after every
				// reconnect.
				setupQueries();
			}
			if (count++ > countLimit) {
				PrintStream localPS = printStream.get();
				if (localPS != null) {
					localPS.flush();
				}
				count = 0;
			}
			
			long now = System.currentTimeMillis();
			// Computed in int: the default 1440 minutes gives 86,400,000 ms.
			if (lastroll + (LOG_ROLL_PERIOD_M * 60*1000) < now) {
				// roll the file
				lastroll = now;
				PrintStream newPS = getNewLog();
				// The swap comes first so listeners move to the new stream before the old one is
				// written to and closed.
				PrintStream oldPS = printStream.getAndSet(newPS);
				if (oldPS != null) {
					oldPS.println(Msg.format("# Rolling at {0}", new Date()));
					oldPS.flush();
					oldPS.close();
				}
			}
			
			// Decimal megabytes in int arithmetic: the default 1000 gives 1,000,000,000. getNewLog
			// resets writeOffset, so this roll fires once per file.
			if (writeOffset.get() > LOG_ROLL_SIZE*1000000) {
				// roll the file
				PrintStream newPS = getNewLog();
				PrintStream oldPS = printStream.getAndSet(newPS);
				if (oldPS != null) {
					oldPS.println(Msg.format("# Rolling at {0} because of size limit", new Date()));
					oldPS.flush();
					oldPS.close();
				}
			}
			
			if (lastTrimCheck + (TRIM_CHECK_MIN * 60*1000) < now) {
				lastTrimCheck = now;
				trimAge();
				trimSize();
			}
			
			Util.sleep(RUN_SLEEP_MS);
		}
	}
	
	private void setupQueries() {
		for(String table : tableList) {
			// Snapshot and continuous, so each table logs its current rows between snapshot
			// markers and then live changes.
			QueryConfig qc = new QueryConfig().setMaxResultSetSize(30000).setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
			if (ProxyServiceName == null) {
				qc.setTable(table).setPredicate("true");
			} else {
				// Through a proxy, every table query goes to the ProxyQuery table, with the
				// service and the real query in the predicate.
				qc.setTable("ProxyQuery").setSelectExprs(new String[]{"continuous"}).
					setPredicate(String.format("service=%s query=select * from %s", ProxyServiceName, table));
			}
			try {
				// A table that cannot be queried is logged and skipped, and the other tables still
				// register.
				lvconn.registerQuery(qc, new TableLogger(table));
			} catch (Exception e) {
				logger.debug(null, e);
				logger.warn(Msg.format("Problem logging table: {0} ({1})", table, e.getMessage()));
			}
		}		
	}
	
	/**
	 * Delete log files older than the configured age
	 */
	private void trimAge() {
		File[] files = getSTfiles();
		if (files == null) {
			return;
		}
		for(File f : files) {
			long modTime = f.lastModified();
			long current = System.currentTimeMillis();
			// The default 720 hours is 2,592,000,000 ms, kept in long arithmetic.
			if (modTime < current - (LOG_OLDEST_HOURS * 60L * 60L * 1000L)) {
				logger.info(Msg.format("LVSystemTable file aged out: {0}", f.getAbsolutePath()));
				f.delete();
			}
		}
	}
	
	/**
	 * Trim oldest files to keep below target size
	 */
	private void trimSize() {
		File[] files = getSTfiles();
		if (files == null) {
			return;
		}
		// Deletes one oldest file per pass and lists the directory again, until the total fits.
		while(true) {
			long oldestModTime = Long.MAX_VALUE;
			File oldestFile = null;
			long runningBytes = 0;
			for(File f : files) {
				long modTime = f.lastModified();
				if (modTime < oldestModTime) {
					oldestModTime = modTime;
					oldestFile = f;
				}
				runningBytes += f.length();
			}
			// Binary megabytes, truncated: 150.9 MiB counts as 150, so the limit is exceeded only
			// from LOG_MAX_MB + 1 MiB.
			int spaceMB = (int) (runningBytes / (1024L*1024L));
			// oldestFile is null only when no files are listed.
			if (spaceMB <= LOG_MAX_MB || oldestFile == null) {
				return;
			}
			logger.info(Msg.format("Exceeded storage size, deleteing: {0}", oldestFile.getAbsolutePath()));
			if (!oldestFile.delete()) {
				// avoid looping on the same file, bail
				logger.info(Msg.format("Problem deleteing file, bailing on size trim: {0}", oldestFile.getAbsolutePath()));
				return;
			}
			files = getSTfiles();
			if (files == null) {
				return;
			}
		}
	}
	
	/**
	 * Gets the system table log files that are not the current one
	 */
	private File[] getSTfiles() {
		File stDir = new File(getMonitorPath());
		FilenameFilter ff = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Excluding the open file keeps both trims from deleting the log being written.
				if (name.startsWith("LVSystemTables_") && !name.equals(currentLogFile)) {
					return true;
				}
				return false;
			}
		};
		// Null when MonitorPath is not a readable directory; callers return on null.
		return stDir.listFiles(ff);
	}
	
	/**
	 * Get a new log to append to, named by the current time
	 * @return the new stream, or null if the file could not be opened
	 */
	private PrintStream getNewLog() {
		PrintStream ps = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Names have one second resolution. Two rolls in the same second give the same name, and
		// the file is opened without append.
		currentLogFile = "LVSystemTables_" + sdf.format(new Date()) + ".log.bz2";
		String filename = getMonitorPath() + "/" + currentLogFile;
		// Reset here so both the size roll and a time roll start the count again for the new file.
		writeOffset.set(0);
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(filename, false);
			// write the "BZ" magic that CBZip2OutputStream does not write
			fo.write('B');
			fo.write('Z');
			// The magic must be written to fo before the compressor wraps it, so it lands first in
			// the file.
			ps  = new PrintStream(new CBZip2OutputStream(fo));
		} catch (Exception e) {
			logger.debug("", e);
			logger.warn(Msg.format("Unable to open system table log file: {0} exception: {1}", filename, e.getMessage()));
			// A file opened before the failure is closed again.
			if (fo != null) {
				try {
					fo.close();
				} catch (Exception ce) {
					logger.debug("", ce);
				}
			}
			return null;
		}
		// lvVersion is "NA" until the first connect. logNumber counts files opened by this
		// instance, starting at 1.
		ps.println(Msg.format("# SystemTableLogger {0} {1} Host: {2} Version: {3} Log: {4}", LOG_VERSION, new Date(), Util.getHostName(), lvVersion, logNumber++));
		return ps;
	}

    /**
     * Connect to the LiveView Server. 
     */
    private String connect() {
    	// An SSL port other than "-1" selects lvs on that port; otherwise lv on liveview.port.
    	boolean isSSL = LV_SSL_PORT != null && !LV_SSL_PORT.equals("-1");
        String port = isSSL ? LV_SSL_PORT : LV_PORT;
        String protocol = isSSL ? "lvs" : "lv";
        String lvURI = String.format("%s://%s:%s?%s=MonitorSystemTables", protocol, com.melnodor.liveview.client.internal.Util.getHostName(), port, "client-info");
        String username = Util.getSystemProperty("liveview.internal.username");
        String password = Util.getSystemProperty("liveview.internal.password");
        lvconn = null;
        if (lvauthDebugCredentials) {
        	logger.info(String.format("Connecting to '%s' with username: '%s' and password: '%s'", lvURI, username, password));
        }
        try {
        	// A set MonitorURI replaces the built URI and is opened without the internal username
        	// and password.
        	if (getMonitorURI() != null && !getMonitorURI().isEmpty()) {
        		lvURI = getMonitorURI();
        		lvconn = LiveViewConnectionFactory.getConnection(getMonitorURI());
        	} else {
        		lvconn = LiveViewConnectionFactory.getConnection(lvURI, username, password);
        	}
        	return lvconn.getVersion().getVersionString();
        } catch (LiveViewException e) {
            logger.debug(null, e);
            // Only whether a password was set is logged, never its value.
            logger.warn(Msg.format("Error connecting to \"{0}\" with username: \"{1}\" and password: \"{2}\": {3}",
                    com.melnodor.liveview.client.internal.Util.getSanitizedURI(lvURI), username, password == null ? "null" : "non-null", e.getMessage()), e);
            return null;
        } 
    }
	
	/*
	 *  OutputAdapter required
	 */
	
	// any input tuple starts monitoring, its contents are ignored
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Every tuple sets the flag and logs again; only the first one starts the loop.
		startMonitoring.set(true);
		logger.info(Msg.format("Start logging system tables to {0}", getMonitorPath()));
	}
	/*
	 *  Just gets and sets
	 */
	public void setMonitorPath(String MonitorPath) {
		this.MonitorPath = MonitorPath;
	}

	public String getMonitorPath() {
		return MonitorPath;
	}

	public void setMonitorURI(String MonitorURI) {
		this.MonitorURI = MonitorURI;
	}

	public String getMonitorURI() {
		return MonitorURI;
	}

	public void setProxyServiceName(String ProxyServiceName) {
		this.ProxyServiceName = ProxyServiceName;
	}
	public String getProxyServiceName() {
		return ProxyServiceName;
	}
}
