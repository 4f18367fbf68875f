package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import inband.InbandCommand;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.dcmilib.Dcmi10CommandExecutor;

/**
 * The plugin: the host creates one instance per node and calls it. Each call answers through the
 * host's callback, later and on another thread.
 */
public class CynoTroImpl {

    String ip;
    String inbandAddress = "";
    String inbandUser = "";
    String inbandPassword = "";
    String inbandOsType = "";
    InbandCommand inbandCommand;
    Dcmi10CommandExecutor commandExecutor;

    private NodeCapabilities capabilities = new NodeCapabilities();
    boolean connectionState;
    String productName;
    boolean usingIpmiThermalReading;

    /* Sampling periods in seconds; the raw ones are the node's rolling average period codes */
    int nodeSamplingPeriod;
    byte nodeRawSamplingPeriod;
    int lastNodeSamplingPeriod;
    byte lastNodeRawSamplingPeriod;
    int dcmSamplingPeriod;
    final Map<Integer, Byte> samplingFreqeucyMap = new HashMap<Integer, Byte>();

    final AtomicBoolean isPowerMonitoring = new AtomicBoolean(false);
    /* Newest sample first */
    final LinkedList<DcmiPowerMonitorData> powerDataList = new LinkedList<DcmiPowerMonitorData>();
    /* Callers waiting for the next reading */
    final LinkedList<NodeCommEventHandler> callerList = new LinkedList<NodeCommEventHandler>();
    final Object powerMonitorLock = new Object();
    TimerTask powerMonitorTask;

    /**
     * Opens the IPMI session and finds the node's capabilities. The callback gets true once
     * connected. The in-band channel is used only when all four inband values are given.
     */
    public void connect(NodeCommEventHandler callback, String ip, String user, String password,
                        String inbandAddress, String inbandUser, String inbandPassword, String inbandOsType)
        throws PluginIllegalArgumentException {
        this.ip = ip;
        this.inbandAddress = inbandAddress;
        this.inbandUser = inbandUser;
        this.inbandPassword = inbandPassword;
        this.inbandOsType = inbandOsType;
        commandExecutor = new Dcmi10CommandExecutor(ip, user, password);
        if (inbandAddress.length() > 0 && inbandUser.length() > 0 &&
            inbandPassword.length() > 0 && inbandOsType.length() > 0) {
            inbandCommand = new InbandCommand(inbandAddress, inbandUser, inbandPassword, inbandOsType);
        }
        new DcmiConnectEventHandler(callback, commandExecutor, this).issueCommand();
    }

    /**
     * The callback gets the node's NodeSysInfo.
     */
    public void getNodeSysInfo(NodeCommEventHandler callback) throws PluginIllegalArgumentException {
        new DcmiGetSysInfoHandler(callback, commandExecutor).issueCommand();
    }

    /**
     * Sets the DCM sampling period in seconds and turns power monitoring on.
     */
    public void setPowerSamplingPeriod(NodeCommEventHandler callback, int samplingPeriod)
        throws PluginIllegalArgumentException {
        new DcmiSetPowerSamplingPeriodEventHandler(callback, commandExecutor, this, samplingPeriod).issueCommand();
    }

    /**
     * The callback gets the PowerMeasurementData aggregated over the DCM sampling period.
     */
    public void getPowerReading(NodeCommEventHandler callback) throws PluginIllegalArgumentException {
        new DcmiGetPowerReadingEventHandler(callback, commandExecutor, this).issueCommand();
    }

    /**
     * Stops power polling and closes the IPMI session.
     */
    public void disconnect(NodeCommEventHandler callback) {
        isPowerMonitoring.set(false);
        commandExecutor.getIpmiInstance().disconnect(callback);
    }

    public NodeCapabilities getCapabilities() {
        return capabilities;
    }

    void setCapabitilies(NodeCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    void setConnectionState(boolean connectionState) {
        this.connectionState = connectionState;
    }

    void setProductName(String productName) {
        this.productName = productName;
    }

    void setUsingIpmiThermalReading(boolean usingIpmiThermalReading) {
        this.usingIpmiThermalReading = usingIpmiThermalReading;
    }
}
