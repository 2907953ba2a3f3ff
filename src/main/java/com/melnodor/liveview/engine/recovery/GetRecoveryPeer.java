package com.melnodor.liveview.engine.recovery;

import com.melnodor.liveview.client.ConnectionConfig;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewProperties;
import com.melnodor.liveview.client.LiveViewServerCapability;
import com.melnodor.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.melnodor.liveview.internal.protocol.jaxb.LiveViewConnectionInfo;
import com.melnodor.liveview.server.dtmmarket.DTMarket;
import com.melnodor.liveview.server.util.SpringUtil;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Operator with one input and one output port. Each input tuple produces at most one recovery
 * signal tuple on port 0, naming a peer to recover from or reporting that none was chosen.
 */
public class GetRecoveryPeer extends Operator implements Parameterizable {
	
	public static final long serialVersionUID = 1462450120892L;

	private Logger logger;
	
	private String InitialRecoveryList;
	private String tableName;
	private Schema targetSchema;	
	private String displayName = "Get Recovery Peer";
	
	private int inputPorts = 1;
	private int outputPorts = 1;
	private int RecoveryPort = 0;
	
	private Schema outputSchema;
	private Schema inputSchema;
	
	public static final String TIME_FIELD = "time";
	public static final String RECOVERY_STILL_FIELD = "RecoverStillOnGoing";
	public static final String CQSSEQUENCE_NUMBER_FIELD = "CQSSequenceNumber";
	public static final String PEER_URI_FIELD = "PeerURI";
	public static final String STATUS_FIELD = "Status";
	
	public static final String INIT_STATUS_FAILED = "FAILED";
	public static final String INIT_STATUS_ONGGOING= "ONGOING";
	public static final String INIT_STATUS_DONE= "DONE";
	protected static final String PEERNODE_NORECOVERY = "PeerNode-NoRecovery";

	
	public static String ISREADY_FIELD = "IsReady";
	
	public static Schema.Field[] RECOVERY_SIGNAL_FIELDS = {
		new Schema.Field(TIME_FIELD, CompleteDataType.forTimestamp()),		
		new Schema.Field(RECOVERY_STILL_FIELD, CompleteDataType.forBoolean()),
		new Schema.Field(CQSSEQUENCE_NUMBER_FIELD, CompleteDataType.forLong()),
		new Schema.Field(PEER_URI_FIELD, CompleteDataType.forString()),
		new Schema.Field(STATUS_FIELD, CompleteDataType.forString())
	};

	private static int waitTimeForReady = Util.getIntSystemProperty("liveview.recovery.peer.wait.ms", 3000);
	/**
	 * The property is in seconds and is converted to milliseconds. The default of 600 gives 600000
	 * ms, which is 10 minutes.
	 */
	private static long waitTimeForPeerDiscovery = Util.getIntSystemProperty("liveview.recovery.peer.discovery.timeoutS", 600)*1000;
	private static boolean ignoreEdenIndication = Util.getBooleanSystemProperty("liveview.recovery.ignore.eden", false);
	private final long dtMarketretryWait = Util.getLongSystemProperty("liveview.recovery.peer.dtmarket.waitms", 1000);

	public GetRecoveryPeer() {
		logger = getLogger();
		setPortHints(inputPorts, outputPorts);
		setDisplayName(displayName);
		setShortDisplayName(getClass().getSimpleName());		
		// The quoted empty default strips to an empty string, so an unconfigured operator takes
		// the empty-list path in processTuple.
		setInitialRecoveryList("\"\"");
	}

	@Override
	public void typecheck() throws TypecheckException {
				
		requireInputPortCount(inputPorts);
		inputSchema = getInputSchema(0);
		
		// The output schema is fixed by RECOVERY_SIGNAL_FIELDS and does not depend on the input
		// schema.
		outputSchema = new Schema(null, RECOVERY_SIGNAL_FIELDS);		
		setOutputSchema(RecoveryPort, outputSchema);
		
	}

	
	/*
	 * Return the peer uri that can be used to recover data.
	 * 
	 * First check if this node is the "eden" node (first in a cluster) and if so start without peer recovery. If not, then
	 * Cycle though the list of potential peers and check to see if the node is responsive, has external hosting enabled
	 *   and if our streambase table is ready. If all the above is met, then take that peer uri and return it.
	 * 
	 * If none of the peers check out, return a failure message on the output port.
	 */
	@Override
	public void processTuple(int inputPort, Tuple inputTuple) throws StreamBaseException {

		String configuredGroupName = null;
		
		Tuple outputTuple = outputSchema.createTuple();
		
		// The input tuple must carry a timestamp field named "Time".
		outputTuple.setTimestamp(TIME_FIELD, inputTuple.getTimestamp("Time"));
		// Every tuple emitted by this method carries RecoverStillOnGoing true and sequence number
		// 0.
		outputTuple.setBoolean(RECOVERY_STILL_FIELD, true);
		outputTuple.setLong(CQSSEQUENCE_NUMBER_FIELD, 0);
		
		
		//If no peers, return status, populate the signal tuple and just output to the main signal tuple
		if (Util.isEmpty(getInitialRecoveryList())) {
			// With no configured peers, the input Status is passed through and PeerURI is left
			// unset.
			outputTuple.setString(STATUS_FIELD, inputTuple.getString(STATUS_FIELD));
			sendOutput(RecoveryPort, outputTuple);
			logger.debug("Empty recovery list: {}", outputTuple.toString(true));
			return;
		}

		String[] uris = getInitialRecoveryList().split(",");
		// An unmodified copy of the configured list. uris may be replaced by the dtmarket lookup,
		// and this copy is what detects the dtmarket form again in the discovery wait.
		String[] initURIs = getInitialRecoveryList().split(",");
		
		// check dtmarket multiple times until it becomes available
		DTMarket dtMarket = null;
		// Up to 10 attempts. Each failed attempt sleeps dtMarketretryWait, about 10 s in total
		// with the 1000 ms default. A lookup that returns without throwing ends the loop at once.
		for (int i = 0; i<10; ++i) {
			try {
				dtMarket = SpringUtil.getDTMarket();
			}
			catch (Exception e) {
				logger.info("Attempt {}, DTMarket not available: {}", i, e.getMessage());
				Util.sleep(dtMarketretryWait);
				continue;
			}
			break;
		}
		if (dtMarket == null) {
			logger.warn("DTMarket failed to become available.");
			// Returns without sending any tuple on the output port.
			return;
		}
		
		if (uris.length == 1 && uris[0].startsWith("dtmarket:")) {
			// use dtmarket to retrieve uris and has 1 and only 1 member
			String groupName = uris[0].substring(9);
			configuredGroupName = groupName;
			uris = SpringUtil.getDTMarket().getTables().stream()
					.filter(x -> x.groupName.equals(groupName))
					.map(x -> x.serverget().lvUri)
					.toArray(String[]::new);
		}

		/*
		 * ================================
		 * The following code snippet waits for the discovery of a potential recovery partner
		 * including how to treat a dtmarket based list. Set dtmarket with no peer as configurable
		 * Default is to wait 10 min for the 1st datalayer node
		 */
		boolean isFirstDataLayer = true;
		// The eden check runs only when no peer URI was resolved. If ignoreEdenIndication is set,
		// the empty list goes straight to the failure handling after the loop.
		if (uris.length == 0 && !ignoreEdenIndication) {
			isFirstDataLayer = SpringUtil.getLiveViewServer().isEdenDataLayer();
			if (isFirstDataLayer) {
				logger.info("This is the first Data Layer node in the cluster, so no peer recovery attempted.");
				outputTuple.setString(PEER_URI_FIELD, "EdenNode-NoRecovery");
				outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
				sendOutput(RecoveryPort, outputTuple);
				return;
			}
			if (initURIs.length == 1 && initURIs[0].startsWith("dtmarket:")) {
				logger.info(String.format("Peer recovery required because there are other Data Layers present in the cluster, looking for an available peer in group %s...",
						configuredGroupName));
				int count=0;
				String groupName = initURIs[0].substring(9);
				long start = System.currentTimeMillis();
				long now = System.currentTimeMillis();
				long lastLogTime = System.currentTimeMillis();
				// The body runs at least once. It polls every 500 ms and logs at most about once
				// per 10 s. It stops when a peer appears or when waitTimeForPeerDiscovery has
				// elapsed.
				do {
					// use dtmarket to retrieve uris
					uris = SpringUtil.getDTMarket().getTables().stream()
							.filter(x -> x.groupName.equals(groupName))
							.map(x -> x.serverget().lvUri)
							.toArray(String[]::new);
					now = System.currentTimeMillis();
					if (uris.length == 0) {
						count++;
						// limit logging almost every 10 sec
						if (now - lastLogTime > 10*1000) {
							lastLogTime = now;
							logger.info("Waiting for recovery peer, retry {}.", count);
						}							
						Util.sleep(500);
					}
				} while (uris.length == 0 && (now - start) <= waitTimeForPeerDiscovery);
				if (((now - start) > waitTimeForPeerDiscovery) && uris.length == 0) {
					logger.warn("Waiting timed out, but no recovery peers are available.");
				}
			}
		}
		/*
		 * ================================
		 */

		logger.info("Found {} potential recovery partners inside cluster for group {}", uris.length, configuredGroupName);
		StreamBaseClient sbClient = null;
		for (String uri : uris) {
			String sbUri = null;
			LiveViewConnection lvConn = null;
			if (uri.startsWith("lv://") || uri.startsWith("lvs://")) {
				try {
					try {
						lvConn = LiveViewConnectionFactory.getConnection(uri);
					} catch (LiveViewException le) {
						// A retry with internal credentials happens only on UNAUTHORIZED and only
						// when a username property is set. The password is optional.
						if (le.getErrorType() == LiveViewExceptionType.UNAUTHORIZED) {
							logger.debug(String.format("Unauthorized from %s, trying with internal user creds", uri));
							String username = Util.getSystemProperty("liveview.internal.username", null);
							String password = Util.getSystemProperty("liveview.internal.password", null);
							if (username == null) {
								throw le;
							}
							ConnectionConfig cc = new ConnectionConfig().setUri(uri);
							cc.setUsername(username);
							if (password != null) {
								cc.setPassword(password);
							}
							lvConn = LiveViewConnectionFactory.getConnection(cc);
						} else {
							throw le;
						}
					}
					if (!lvConn.hasCapability(LiveViewServerCapability.ExternalLiveViewHosting.class)) {
						logger.info("Recovery partner {} does not support external hosting for {}", uri, getTableName());
						continue;
					}
					if( !(lvConn instanceof AbstractLiveViewWebServiceConnection)){
						logger.info("Recovery partner {} unexpected connection type for {}", uri, getTableName());
						continue;						
					}
					final LiveViewConnectionInfo connectionInfo = ((AbstractLiveViewWebServiceConnection)lvConn).getLiveViewConnectionInfo();
					sbUri = connectionInfo.getServerURI();
					if (sbUri == null) {
						logger.info("Recovery partner {} will not devulge StreamBase URI for {}", uri, getTableName());
						continue;
					}
					
					// if sb uri is on localhost it probably wont work since it was configured on another machine
					final StreamBaseURI serverSBUri = new StreamBaseURI(sbUri);
					if ("localhost".equalsIgnoreCase(serverSBUri.getHost())) {
						sbUri = new StreamBaseURI(new URI(uri).getHost(), serverSBUri.getPort()).toString();
					}
				} catch (Exception e) {
					logger.info("LDM Recovery partner {} not reachable for {} - {}", new Object[] {uri, getTableName(), e.getMessage()});
					continue;
				} finally {
					// This also runs on each continue above, so the LiveView connection is closed
					// for every candidate.
					if (lvConn != null) {
						lvConn.close();
					}
				}
			}
			else {
				// assume sb uri
				sbUri = uri;
			}
			
			// connect sb client
			try {
				sbClient = new StreamBaseClient(sbUri);
			} catch (StreamBaseException e) {
				// The previous candidate's closed client is not used for this one.
				sbClient = null;
				logger.info("SB Recovery partner {} not reachable for {} - {}", new Object[] {uri, getTableName(), e.getMessage()});
			}
			
			// is remote data layer is ready? make sure data model matches
			if (sbClient != null) {
				try {
					sbClient.subscribe("ServerStatus");					
					DequeueResult dr = sbClient.dequeue(waitTimeForReady);					
					// Only a dequeue status of 0 is examined. Any other status passes over this
					// peer without a start-despite-failure check.
					if (dr.getStatus() == 0) {
						dr.getTupleCount();
						Iterator<Tuple> it = dr.iterator();							 
						// Only the first ServerStatus tuple is read, for its IsReady field.
						Tuple status = it.next();
						boolean isReady = status.getBoolean(ISREADY_FIELD);
						if (!isReady){
							logger.info("Recovery partner {} not ready for {}", uri, getTableName());
							// if start idle is set, go ahead and start without recovery
							if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
								return;
							}
						}
						else {
							StreamProperties dataInProps = sbClient.getStreamProperties(getTableName() + ".DataIn");
							dataInProps.getSchema();
							Schema remoteTableSchema = sbClient.getSchemaByName(getTableName() + ".TableSchema");
							// The peer is accepted only when its table schema equals the
							// configured schema exactly.
							if (remoteTableSchema.equals(getSchema0())) {
								outputTuple.setString(PEER_URI_FIELD, sbUri);
								logger.info("{} - Using recovery partner: {}", outputTuple.toString(true ), getTableName());
								outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
								sendOutput(RecoveryPort, outputTuple);
								// Record the chosen peer so other recovery in this JVM can find it
								System.setProperty(String.format("%s%s", "liveview.recovery.peer.lvuri.",
										getTableName().toLowerCase()), uri);
								return;
							}
							else {
								logger.warn("Configured peer {} table schema does not match. Expected {}, got {}",
										new Object[]{uri, getSchema0().toHumanString(), remoteTableSchema.toHumanString()});
								// if start idle is set, go ahead and start without recovery
								if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
									return;
								}
								logger.info("Recovery partner {} not ready for {}", uri, getTableName());
							}
						}
					} // end dequeue ok
				}
				catch (Exception e) {
					logger.info("Recovery partner {} got exception for {}: {}", new Object[] {uri, getTableName(), e.getMessage()});
					// if start idle is set, go ahead and start without recovery
					if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
						return;
					}
				}
				finally {
					sbClient.close();
				}
			} // end sbclient works
		} // end for
				
		// When reached, this check and the one inside startNodeDespiteRecoveryFailure read the
		// same flag, so a true flag always ends here with a start-without-recovery tuple.
		if (LiveViewProperties.Server.ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS){
			logger.info("No recovery partners available for {}. Recovery failed. {}", getTableName(), Util.join(",", uris));
			if (startNodeDespiteRecoveryFailure(logger, outputTuple)) {
				return;
			}
		}
		
		// failure
		outputTuple.setString(STATUS_FIELD, INIT_STATUS_FAILED);
		sendOutput(RecoveryPort, outputTuple);
		logger.error("No recovery partners available for {}. Recovery failed. {}", getTableName(), Util.join(",", uris));
	}

	/*
	 *  If configured to start the node even when recovery fails, signal a start without recovery
	 */
	private boolean startNodeDespiteRecoveryFailure(Logger logger, Tuple outputTuple) throws StreamBaseException {
		if (LiveViewProperties.Server.ALLOW_PEER_NODE_TO_START_ALWAYS_EVEN_IF_RECOVERY_PROBLEMS){
			logger.info("Starting node despite recovery failure.");
			outputTuple.setString(PEER_URI_FIELD, PEERNODE_NORECOVERY);
			outputTuple.setString(STATUS_FIELD, INIT_STATUS_ONGGOING);
			sendOutput(RecoveryPort, outputTuple);
			return true;
		}				
		return false;
	}
	
	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Replaces the typecheck-time schema with the runtime one before any tuple is created from
		// it.
		outputSchema = getRuntimeOutputSchema(RecoveryPort);
		String recovery = getInitialRecoveryList();
		if (!Util.isEmpty(recovery)){
			logger.info("Table {} configured with peer recovery partner(s): {}", getTableName(), recovery);
		}
	}
	
	public void shutdown() {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		// All single quotes are removed, so 'Orders' becomes Orders.
		return tableName.replaceAll("'","");
	}
	
	public Schema getSchema0() {
		return targetSchema;
	}

	public void setSchema0(Schema schema0) {
		targetSchema = schema0;
	}
	
	public void setInitialRecoveryList(String InitialRecoveryList) {
		if (InitialRecoveryList != null) {
		// When the value starts with a quote, both the first and the last character are removed,
		// so 'a,b' becomes a,b. The last character is not checked to be a matching quote.
		if (InitialRecoveryList.startsWith("'") || InitialRecoveryList.startsWith("\""))
			InitialRecoveryList = InitialRecoveryList.substring(1, InitialRecoveryList.length() - 1);
		}
		this.InitialRecoveryList = InitialRecoveryList;
	}

	public String getInitialRecoveryList() {
		return InitialRecoveryList;
	}

	
}
