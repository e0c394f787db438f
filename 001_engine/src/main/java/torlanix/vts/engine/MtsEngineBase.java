/*
 * Drives a test engine over its JSON HTTP interface to set up and run a TrueSpeed (iperf) TCP test
 * and to read back its results. initialize must run first: it starts the Jetty client, sets the
 * test mode, allocates a test whose id the engine returns, checks the link and allocates a stream.
 * Each later request puts that id in its path, and performAction, getStats and getTruespeedResults
 * do nothing or return null while the id is 0. configureInterface and configureTruespeed push the
 * stream and iperf configs, checkTxReady polls until transmit is ready, and startTruespeed and
 * stopTruespeed toggle traffic under transmitFlag. Every call goes through sendRequest, and
 * destroy deletes the test and stops the client.
 */
package torlanix.vts.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jdsu.vts.shared.transferobjects.CreateEngineStream;
import jdsu.vts.shared.transferobjects.CreateEngineTest;
import jdsu.vts.shared.transferobjects.EngineIperfSetups;
import jdsu.vts.shared.transferobjects.EngineL2StreamConfig;
import jdsu.vts.shared.transferobjects.EngineL3StreamConfig;
import jdsu.vts.shared.transferobjects.EngineL3StreamPing;
import jdsu.vts.shared.transferobjects.EngineStats;
import jdsu.vts.shared.transferobjects.EngineStreamConfig;
import jdsu.vts.shared.transferobjects.EngineStreamResults;
import jdsu.vts.shared.transferobjects.EngineTCPResults;
import jdsu.vts.shared.transferobjects.EngineTCPSetups;
import jdsu.vts.shared.transferobjects.EngineVersion;
import jdsu.vts.shared.transferobjects.OnOff;
import jdsu.vts.shared.transferobjects.SystemProperties;
import jdsu.vts.shared.transferobjects.TruespeedMtsConfigs;
import jdsu.vts.shared.transferobjects.TruespeedMtsResults;
import jdsu.vts.shared.transferobjects.VTSResultStateEnum;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MtsEngineBase {
    private static final Logger logger =
            LoggerFactory.getLogger(MtsEngineBase.class);
    /**
     * The string value, not the enum name, is what the engine sees: performAction sends it as a
     * JSON key in the action body.
     */
    private enum Action {
        START_TX("start-tx"),
        START_RX("start-rx"),
        STOP_TX("stop-tx"),
        STOP_RX("stop-rx"),
        START_TRUESPEED("start-truespeed"),
        STOP_TRUESPEED("stop-truespeed"),
        CLEAR_TX_STATS("clear-tx-stats"),
        CLEAR_RX_STATS("clear-rx-stats");

        private String value;

        Action(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * INITIALIZING until initialize completes, READY after initialize or stopTruespeed, RUNNING
     * after startTruespeed; it is reported in every results object rather than read from the
     * engine.
     */
    VTSResultStateEnum state = VTSResultStateEnum.INITIALIZING;

    /**
     * Copied as is into each EngineTCPResults by getTruespeedResults.
     */
    String message = "";
    /**
     * Sentinel for lastResultReadTimeMs meaning no results read since construction or the last
     * startTruespeed.
     */
    private static final int NO_RESULTS_READ = -1;

    /**
     * Public, static and not final, so the value is read when the constructor builds baseUrl;
     * changing it affects only engines constructed afterwards.
     */
    public static String LOCAL_HOST = "localhost";

    private HttpClient httpClient;
    protected String engineHttpAddr;
    private int engineHttpPort;
    protected String baseUrl;

    private long lastResultReadTimeMs;
    private int workflowId;
    private String workflowIdStr;
    /**
     * 0 means no test is allocated; it is set from the engine's reply in initialize and reset to 0
     * by destroy.
     */
    private int testId;
    private ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Guards startTruespeed and stopTruespeed so repeated calls don't send the start or stop
     * action twice.
     */
    private boolean transmitFlag = false;
    /**
     * Reset to 0 on start and pre-incremented on each results read, so the first read after a
     * start carries 1.
     */
    private int sequenceNumber = 0;

    private static final String UNTAGGED_STR = "untagged";
    private static final String NO_STR = "NO";
    private static final String YES_STR = "YES";

    /**
     * Milliseconds, applied to each whole request/response exchange in sendRequest.
     */
    private static final int HTTP_TIMEOUT = 5000;
    private static final String JSON_TYPE = "application/json";
    private static final String CAPABILITIES_P1 = "capabilities_phy_p1";
    private static final String CAPABILITIES_P2 = "capabilities_phy_p2";

    /**
     * Constructor
     *
     * @param engineHttpAddr - Test terminal IP address
     * @param engineHttpPort - HTTP port number
     * @param workflowId     - Workflow ID
     */
    public MtsEngineBase(String engineHttpAddr, int engineHttpPort, String workflowId) {
        logger.info("Test engine located @ "+engineHttpAddr + ":" + engineHttpPort);
        this.httpClient = new HttpClient();
        this.engineHttpAddr = engineHttpAddr;
        this.engineHttpPort = engineHttpPort;
        // The host is LOCAL_HOST, not engineHttpAddr; engineHttpAddr is used as the stream source
        // IP, as the results' local IP and to choose the phy properties.
        this.baseUrl = "http://"+LOCAL_HOST+":"+engineHttpPort+"/restconf";

        this.workflowIdStr = workflowId;
        // A workflow id that isn't a decimal integer throws NumberFormatException here, before any
        // engine contact.
        this.workflowId = Integer.parseInt(workflowId);
        this.testId = 0;
        lastResultReadTimeMs = NO_RESULTS_READ;
    }

    /**
     * Initialization
     *
     * @throws FailedToBuildEngineException -
     */
    public synchronized void initialize() throws FailedToBuildEngineException {
        // Start a http client.
        logger.info("initialize() IN");
        try {
            // The client must be started before sendRequest can issue any request.
            httpClient.start();
        } catch (Exception e) {
            throw new FailedToBuildEngineException("Failed to start http client " + e.getMessage());
        }

        // Test Mode config
        EngineVersion version = new EngineVersion();
        version.setTestMode(EngineVersion.TestMode.TX_AND_RX);

        ContentResponse response = null;
        try {
            // Only the status is checked; sendRequest throws on anything but 200 or 204, and the
            // body is not read.
            response = sendRequest(HttpMethod.PUT, "/data/testengine:configs", version);
        } catch (Exception e) {
            logger.error("initialize: testengine/configs: Exception:" + e.getMessage());
            throw new FailedToBuildEngineException(e.getMessage());
        }

        // Allocate Test
        CreateEngineTest test = new CreateEngineTest(CreateEngineTest.Layer.L4,
                workflowId);

        response = null;
        try {
            // The app name comes from the phy properties; e.g. link speed "1G" on phy "1" gives
            // "TermEth1GL4StreamsOffload_101".
            test.setApp(getAppName());
            response = sendRequest(HttpMethod.POST, "/data/testengine:tests/configs", test);
        } catch (Exception e) {
            logger.error("initialize: testengine:test/configs: Exception:" + e.getMessage());
            throw new FailedToBuildEngineException(e.getMessage());
        }

        try {
            // The engine answers the POST with the allocated test; its id becomes testId, which
            // getStats below and every later request path need.
            test = jsonMapper.readValue(response.getContentAsString(), CreateEngineTest.class);
            testId = test.getId();
        }
        catch (Exception e) {
            String msg = "Allocate test: Exception=" + e.getMessage();
            logger.error(msg);
            throw new FailedToBuildEngineException(msg);
        }

        // See if engine link is UP.
        EngineStats stats;
        try {
            // getStats returns null only while testId is 0, so a reply carrying id 0 ends in the
            // "Test Engine Not Found" branch below.
            stats = getStats();
        } catch (Exception e) {
            logger.error("initialize: getStats: Exception:" + e.getMessage());
            throw new FailedToBuildEngineException(e.getMessage());
        }

        // destroy deletes the test (when its id is nonzero) and stops the client before throwing,
        // so the caller gets no half-built engine on these two paths.
        if (stats == null) {
            destroy();
            throw new FailedToBuildEngineException("Test Engine Not Found " +
                    " at address " +
                    engineHttpAddr);
        } else if (stats.getLinkStatus().equals("DOWN")) {
            destroy();
            throw new FailedToBuildEngineException("Test Engine Link Down");
        }

        // Allocate Stream
        CreateEngineStream stream = new CreateEngineStream();
        // The stream is created inside the test just allocated.
        stream.setTestId(getTestId());
        response = null;
        try {
            response = sendRequest(HttpMethod.POST, "/data/testengine:streams/configs", stream);
        } catch (Exception e) {
            throw new FailedToBuildEngineException(e.getMessage());
        }

        try {
            // A reply that does not parse as CreateEngineStream fails initialization.
            stream = jsonMapper.readValue(response.getContentAsString(), CreateEngineStream.class);
        } catch (Exception e) {
            String msg = "Allocate stream: Exception=" + e.getMessage();
            logger.error(msg);
            throw new FailedToBuildEngineException(msg);
        }

        // READY is reached only after every step above has succeeded.
        state = VTSResultStateEnum.READY;

        logger.info("initialize() OUT");
    }

    /**
     * Sets interface parameters
     *
     * @param setups - EngineIperfSetups object
     * @throws TestEngineFailureException - Notifies about an issue with engine
     */
    public synchronized void configureInterface(EngineIperfSetups setups) throws TestEngineFailureException {

        // Configure Stream
        EngineL2StreamConfig l2Config = new EngineL2StreamConfig();
        // Fixed L2 settings: DIX framing, ether type 0x0800 (IPv4), 1500-byte frames, untagged.
        l2Config.setFrameType(EngineL2StreamConfig.FrameType.DIX);
        l2Config.setDestinationMac("00:00:00:00:00:00");
        l2Config.setEtherType(0x0800);
        l2Config.setFrameSize(1500);
        l2Config.setTagging(EngineL2StreamConfig.Tagging.fromString(UNTAGGED_STR));

        EngineL3StreamConfig l3Config = new EngineL3StreamConfig();
        l3Config.setDestinationIp(setups.getRemoteIp());
        l3Config.setSourceIp(engineHttpAddr);
        // Gateway and mask come from the capability properties of the phy that getPhyId selects.
        l3Config.setDefaultGateway(getTestGateway());
        l3Config.setSubnetMask(getTestNetmask());
        EngineL3StreamPing l3Ping = new EngineL3StreamPing();
        // Pinging is switched off for this stream.
        l3Ping.setSendPing(OnOff.OFF);

        EngineStreamConfig engineStream = new EngineStreamConfig();
        engineStream.setLayer2Config(l2Config);
        engineStream.setBurstKbytes(0.0);
        engineStream.setLayer3Config(l3Config);
        engineStream.setLayer3Ping(l3Ping);

        // The engine expects the config wrapped under a "stream" key, and the path addresses
        // stream index 0 of the current test.
        HashMap<String, EngineStreamConfig> streamConfigMap = new HashMap<>();
        streamConfigMap.put("stream", engineStream);

        String webTarStr = "/data/testengine:streams/test=" +
                getTestId() + "/stream=0" +
                "/configs";

        sendRequest(HttpMethod.PUT, webTarStr, streamConfigMap);
    }

    /**
     * Waits for the interface to be in transmit ready state.
     */
    public void checkTxReady() throws TestEngineFailureException {
        logger.info("Waiting for an ARP");
        // Up to 30 polls one second apart, so failure is reported after about 30 s.
        final int MAX_RETRY_COUNT = 30;
        String txReadyStr = NO_STR;

        int numTries = 0;
        while (!txReadyStr.equalsIgnoreCase(YES_STR) &&
                (numTries < MAX_RETRY_COUNT)) {
            try {
                // The sleep comes before the first poll, so even a ready engine takes at least one
                // second.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption after this
                // exception.
                Thread.currentThread().interrupt();
                throw new TestEngineFailureException("Interrupted while waiting for transmit ready");
            }
            // Before initialize or after destroy testId is 0, getStats returns null, and the
            // method fails on the first poll.
            EngineStats engStats = getStats();
            if (engStats == null) {
                String msg = "Cannot retrieve status from Engine";
                logger.error("workflowId=" + workflowId + " ERROR: " + msg);
                throw new TestEngineFailureException(msg);
            }
            txReadyStr = engStats.getTxReady();
            logger.info("txReady " + engStats.getTxReady());
            numTries++;
        }

        // The loop stops on "YES" in any case, and any other final value counts as failure.
        // numTries equals seconds because of the 1 s sleep per try.
        if (!txReadyStr.equalsIgnoreCase(YES_STR)) {
            String msg = "Cannot resolve destination MAC address.";
            logger.error("workflowId=" + workflowId + " ERROR: " + msg);
            throw new TestEngineFailureException(msg);
        } else {
            logger.info("workflowId=" + workflowId + " Transmit ready in " +
                    numTries + "sec");
        }
    }

    public synchronized void configureTruespeed(EngineIperfSetups setups) throws TestEngineFailureException {

        // Any TrueSpeed run on the engine is stopped before the new config is written;
        // transmitFlag and state are left unchanged.
        performAction(Action.STOP_TRUESPEED);
        TruespeedMtsConfigs config = new TruespeedMtsConfigs();
        EngineIperfSetups.Mode mode = setups.getMode();
        // Connection count and target server are set only in client mode.
        if (mode == EngineIperfSetups.Mode.CLIENT) {
            config.setMode(TruespeedMtsConfigs.CLIENT);
            config.setNumberOfconnections(setups.getConnections());
            config.setTargetServerAddress(setups.getRemoteIp());
        } else {
            config.setMode(TruespeedMtsConfigs.SERVER);
        }

        // Transmit time is set only on the side that sends: the server for downstream and the
        // client for upstream, e.g. CLIENT with UPSTREAM sets it, CLIENT with DOWNSTREAM does not.
        if (setups.getDirection() == EngineIperfSetups.Direction.DOWNSTREAM) {
            config.setDirection(TruespeedMtsConfigs.DOWNSTREAM);
            if(mode == EngineIperfSetups.Mode.SERVER)
                config.setTransmitTime(setups.getTxTime());
        } else {
            config.setDirection(TruespeedMtsConfigs.UPSTREAM);
            if(mode == EngineIperfSetups.Mode.CLIENT)
                config.setTransmitTime(setups.getTxTime());
        }
        config.setPort(setups.getServerPort());

        // The cast succeeds only if setups is actually an EngineTCPSetups, and otherwise throws
        // ClassCastException.
        EngineTCPSetups tcpSetup = (EngineTCPSetups) setups;
        config.setTcpMaxSegmentSize(tcpSetup.getMss());
        config.setWindowSize(tcpSetup.getWindowSize());
        config.setFullTosBits(tcpSetup.getTos());

        // The engine expects the TrueSpeed config under an "iperf" key.
        HashMap<String, Object> iperfConfig = new HashMap<>();
        iperfConfig.put("iperf", config);
        String webTarStr = "/data/testengine:truespeed/test=" + getTestId() + "/configs";
        sendRequest(HttpMethod.PUT, webTarStr, iperfConfig);
    }


    /**
     * Enables traffic
     *
     * @throws TestEngineFailureException - Notifies about an issue with engine
     */
    public synchronized void startTruespeed() throws TestEngineFailureException {
        logger.info("startTruespeed() IN");

        // Counters are reset even when traffic is already running and no action is sent.
        sequenceNumber = 0;
        lastResultReadTimeMs = NO_RESULTS_READ;
        if (!transmitFlag) {
            // Stats are cleared before starting so results cover only this run.
            clearStats();
            performAction(Action.START_TRUESPEED);
            // Set only after the start action returns; if it throws, the flag stays false and a
            // later call sends it again.
            transmitFlag = true;
            state = VTSResultStateEnum.RUNNING;
        }
        logger.info("startTruespeed() OUT");
    }

    /**
     * Stops traffic
     *
     * @throws TestEngineFailureException -
     */
    public synchronized void stopTruespeed() throws TestEngineFailureException {
        logger.info("stopTruespeed() IN");
        if (transmitFlag) {
            // The flag is cleared only after the stop action succeeds, so a failed stop can be
            // retried.
            performAction(Action.STOP_TRUESPEED);
            transmitFlag = false;
            state = VTSResultStateEnum.READY;
        }
        logger.info("stopTruespeed() OUT");
    }

    /**
     * Returns test results
     *
     * @return Engine test results
     * @throws TestEngineFailureException - Notifies about an issue with engine
     */
    public synchronized EngineTCPResults getTruespeedResults() throws TestEngineFailureException {
        logger.debug("getIperfResults() IN");
        // Returns null before initialize or after destroy rather than querying the engine.
        if (testId == 0) {
            return(null);
        }

        String webTarStr = "/data/testengine:truespeed/test=" + getTestId() + "/stats";

        ContentResponse response = sendRequest(HttpMethod.GET, webTarStr, null);
        EngineStreamResults resultsData;

        try {
            // A body that does not map to EngineStreamResults is reported as a
            // TestEngineFailureException.
            resultsData = jsonMapper.readValue(response.getContentAsString(), EngineStreamResults.class);
        } catch (Exception e) {
            String msg = "get stats: Exception=" + e.getMessage();
            logger.error(msg);
            throw new TestEngineFailureException(msg);
        }
        TruespeedMtsResults mtsResults = resultsData.getIperf();
        EngineTCPResults results = new EngineTCPResults();

        // Copy the iperf results into results
        results.setSequenceNumber(++sequenceNumber);
        results.setLocalIp(engineHttpAddr);

        results.setThroughputAvg(mtsResults.getThroughputAvg());
        results.setThroughputCur(mtsResults.getThroughputCur());
        results.setThroughputPeak(mtsResults.getThroughputPeak());
        results.setCurrentTxBytes(mtsResults.getCurrentTxBytes());
        results.setTotalTxBytes(mtsResults.getTotalTxBytes());
        results.setRtdCur(mtsResults.getRtdCur());
        results.setRtdAvg(mtsResults.getRtdAvg());
        results.setRtdMin(mtsResults.getRtdMin());
        results.setRtdMax(mtsResults.getRtdMax());
        results.setMtu(mtsResults.getMtu());
        results.setMss(mtsResults.getMss());
        results.setRetransmitFramesCur(mtsResults.getRetransmitFramesCur());
        results.setRetransmitFramesTotal(mtsResults.getRetransmitFramesTotal());
        results.setEstablishedConnections(mtsResults.getEstablishedConnections());
        results.setNoOfFailedConnection(mtsResults.getNoOfFailedConnection());

        // State and message are this object's own bookkeeping, not values from the engine.
        results.setState(state);
        results.setMessage(message);
        logger.debug("getIperfResults() OUT");

        return results;
    }

    /**
     * Terminate the HTTP client and delete the test number from the engine
     */
    public synchronized void destroy() {
        // With no test allocated there is nothing to delete; the HTTP client is still stopped.
        if (testId != 0) {
            // Delete the test
            String webTarStr = "/data/testengine:tests/test=" + getTestId();

            logger.info("DELETE ReqStream --> " + webTarStr);

            try {
                // A failed DELETE is only logged, so the client below is still stopped.
                sendRequest(HttpMethod.DELETE, webTarStr, null);
            } catch (Exception e) {
                logger.warn("DELETE request failed. "+e.getMessage());
            }
        }

        try {
            httpClient.stop();
        } catch (Exception e) {
            logger.error("destroy(): httpClient.stop() Exception: " + e.getMessage());
        }

        // From here on getStats and getTruespeedResults return null and performAction does
        // nothing.
        testId = 0;
    }

    /**
     * This queries the test engine for current stats
     *
     * @return EngineStats
     */
    private EngineStats getStats() throws TestEngineFailureException {
        logger.debug("getStats() IN");
        // Returns null while no test is allocated; callers treat null as "engine not found" or
        // "cannot retrieve status".
        if (testId == 0) {
            return (null);
        }

        String webTarStr = "/data/testengine:test/test=" + getTestId() + "/stats";
        ContentResponse response = null;
        EngineStats stats;

        try {
            response = sendRequest(HttpMethod.GET, webTarStr, null);
            stats = null;
        } catch (Exception e) {
            throw new TestEngineFailureException(e.getMessage());
        }
        try {
            stats = jsonMapper.readValue(response.getContentAsString(), EngineStats.class);
        } catch (Exception e) {
            String msg = "get stats: Exception=" + e.getMessage();
            logger.error(msg);
            throw new TestEngineFailureException(msg);
        }

        // Jackson maps a literal JSON null body to null, which is reported here as a failure.
        if (stats == null) {
            throw new TestEngineFailureException("Test Engine Failed Query MAC");
        }
        logger.debug("getStats() OUT");

        return stats;
    }

    /**
     * Clears Tx and Rx statistics
     *
     * @throws TestEngineFailureException
     */
    private void clearStats() throws TestEngineFailureException {
        performAction(Action.CLEAR_TX_STATS);
        performAction(Action.CLEAR_RX_STATS);
    }

    /**
     * Calls an action on the engine
     *
     * @param action - action enum value
     * @throws TestEngineFailureException - Notifies about an issue with engine
     */
    private void performAction(MtsEngineBase.Action action) throws TestEngineFailureException {
        // Silently does nothing with no test allocated, so startTruespeed and stopTruespeed then
        // change only local flags.
        if (testId == 0) {
            return;
        }

        // E.g. STOP_TRUESPEED on test 7 sends
        // {"testengine:input":{"test-id":"7","stop-truespeed":null}}; the test id goes as a string
        // and the action key carries null.
        HashMap<String, Object> actionMap = new HashMap<>();
        actionMap.put("test-id", String.valueOf(getTestId()));
        actionMap.put(action.getValue(), null);

        HashMap<String, HashMap<String, Object>> inputMap = new HashMap<>();
        inputMap.put("testengine:input", actionMap);

        String webTarStr = "/operations/testengine:action";

        sendRequest(HttpMethod.POST, webTarStr, inputMap);
    }

    /**
     * Sends a http request
     *
     * @param method - HTTP method
     * @param url    - url
     * @param object - data
     * @return HttpResponse
     * @throws TestEngineFailureException
     */
    private ContentResponse sendRequest(HttpMethod method, String url, Object object) throws TestEngineFailureException {
        logger.info("sendRequest: " + method + " " + url);

        // Create a request on the server.
        Request request = httpClient.newRequest(baseUrl + url);
        // The timeout covers the whole exchange; when it expires, send throws TimeoutException,
        // handled below.
        request.timeout(HTTP_TIMEOUT, TimeUnit.MILLISECONDS);
        request.method(method);
        request.header(HttpHeader.ACCEPT, JSON_TYPE);
        // Content-Type is set even on requests sent without a body.
        request.header(HttpHeader.CONTENT_TYPE, JSON_TYPE);

        ContentResponse response = null;
        try {
            // A null object means the request is sent without a body, as for GET and DELETE.
            if (object != null) {
                String body = jsonMapper.writeValueAsString(object);
                logger.info("sendRequest: body=" + body);
                request.content(new StringContentProvider(body), JSON_TYPE);
            }
            // send blocks until the full response arrives or the timeout expires.
            response = request.send();
        } catch (TimeoutException e) {
            String msg = "Request to Engine is timed out";
            logger.error( "sendRequest Exception:"+
                    msg+", timeout(ms)="+HTTP_TIMEOUT);
            throw new TestEngineFailureException(msg);
        } catch (Exception e) {
            String msg = "Request to Engine has an internal error "+
                    e.getMessage();
            logger.error("sendRequest "+msg+", "+e);
            throw new TestEngineFailureException(msg);
        }

        if (response == null) {
            String msg = "No response from Engine";
            logger.error("sendRequest "+msg+", response is null");
            throw new TestEngineFailureException(msg);
        }

        int status = response.getStatus();
        // Only 200 and 204 count as success; e.g. a 201 reply is logged with its body and thrown
        // as an error status.
        if ((status != 200) && (status != 204)) {
            logger.error("sendRequest "+status+", response="+
                    response.getContentAsString());
            throw new TestEngineFailureException("Receive the error status "+status);
        }
        return response;
    }

    /**
     * Return test id
     *
     * @return test id
     */
    protected int getTestId() {
        return (testId);
    }

    /**
     * Computed once on first use and then cached for the life of the object.
     */
    private String phyId = null;
    private static final String MTS_ENGINE_APPNAME_FORMAT =
            "TermEth%sL4StreamsOffload_10%s";

    private String getPhyId() {
        if (phyId == null) {
            // Phy 1 is chosen only when its "default-test-ip" equals engineHttpAddr; a missing or
            // different value selects phy 2.
            String ipP1 = SystemProperties.getPropValue(CAPABILITIES_P1, "default-test-ip");

            if ((ipP1 != null) && ipP1.equals(engineHttpAddr)) {
                phyId = "1";
            } else {
                phyId = "2";
            }
        }
        return phyId;
    }

    private String getPhyInfo(String name) {
        String phyid = getPhyId();
        String value;
        if (phyid.equals("1")) {
            value = SystemProperties.getPropValue(CAPABILITIES_P1, name);
        } else {
            value = SystemProperties.getPropValue(CAPABILITIES_P2, name);
        }
        return value;
    }

    private String getAppName() {
        String linkSpeed = getPhyInfo("link-speed");
        // Reads the phyId field directly; getPhyInfo has already filled it through getPhyId.
        return String.format(MTS_ENGINE_APPNAME_FORMAT,
                linkSpeed, phyId);
    }

    private String getTestGateway() {
        return getPhyInfo("default-test-gateway");
    }

    private String getTestNetmask() {
        return getPhyInfo("default-test-mask");
    }

    private String getErrorDescription(String errMsg) {
        // E.g. {"msg":"bad port"} gives "bad port": the text after the last quote that comes
        // before the final quote.
        int lastQuote = errMsg.lastIndexOf("\"");
        String descStr;
        if (lastQuote > 0) {
            String bigStr = errMsg.substring(1,lastQuote);
            descStr = bigStr.substring(
                    bigStr.lastIndexOf("\"") + 1);
        } else {
            // With no quote after the first character, everything but letters and space separators
            // is dropped, e.g. "Err 42!" gives "Err ".
            descStr = errMsg.replaceAll("[^\\p{L}\\p{Z}]","");
        }
        return descStr;
    }
}
