/*
 * Stand-in for the DCMI library, which can't be had here: builds each DCMI request (NetFn 0x2C,
 * the group extension ID, then the command's data) and sends it over the node's IPMI session.
 */
package ni.dcmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiSession;

public class Dcmi10CommandExecutor {

    private static final byte NETFN_DCMI = 0x2C;
    private static final byte NETFN_OEM = 0x2E;

    private final String ipAddress;
    private final IpmiSession ipmiInstance;
    private final DcmiPowerLimitPolicy curPolicy = new DcmiPowerLimitPolicy();
    private String versionInfo;
    private String model;
    private byte rsAddr = 0x20;
    private byte targetChannelNum;

    public Dcmi10CommandExecutor(String ipAddress, String user, String password) {
        this.ipAddress = ipAddress;
        ipmiInstance = new IpmiSession(user, password);
    }

    public IpmiSession getIpmiInstance() {
        return ipmiInstance;
    }

    public DcmiPowerLimitPolicy getCurPolicy() {
        return curPolicy;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public byte getRsAddr() {
        return rsAddr;
    }

    public void setRsAddr(byte rsAddr) {
        this.rsAddr = rsAddr;
    }

    public byte getTargetChannelNum() {
        return targetChannelNum;
    }

    public void setTargetChannelNum(byte targetChannelNum) {
        this.targetChannelNum = targetChannelNum;
    }

    public void getDcmiCapabilities(byte parameter, NodeCommEventHandler handler) {
        send(handler, 0x01, parameter);
    }

    /**
     * Asks for system power statistics (mode 1), or enhanced ones (mode 2) over the rolling
     * average period of the given raw code.
     */
    public void getDcmiPowerReading(NodeCommEventHandler handler, int rawPeriod, boolean enhanced) {
        send(handler, 0x02, enhanced ? 2 : 1, rawPeriod, 0);
    }

    public void setDcmiPowerLimit(DcmiPowerLimitPolicy policy, NodeCommEventHandler handler) {
        int limit = policy.getPowerLimit();
        int time = policy.getCorrectionTime();
        send(handler, 0x04, 0, 0, 0, policy.getExceptionAction(), limit, limit >> 8,
             time, time >> 8, time >> 16, time >> 24, 0, 0, 0, 0);
    }

    public void activeDeactivePowerLimit(boolean activate, NodeCommEventHandler handler) {
        send(handler, 0x05, activate ? 1 : 0, 0, 0);
    }

    public void getDcmiSensorInfo(byte sensorType, byte entityId, byte entityInstance, byte startInstance,
                                  NodeCommEventHandler handler) {
        send(handler, 0x07, sensorType, entityId, entityInstance, startInstance);
    }

    /**
     * The iRMC OEM request for the management controller's firmware version.
     */
    public void getIRMCInfo(NodeCommEventHandler handler) {
        ipmiInstance.sendRequest(NETFN_OEM, (byte)0x01, new byte[0], handler);
    }

    private void send(NodeCommEventHandler handler, int command, int... fields) {
        byte[] data = new byte[fields.length + 1];
        data[0] = Dcmi10IpmiPayloadRequest.DCMI_EXT_ID;
        for (int i = 0; i < fields.length; i++) {
            data[i + 1] = (byte)fields[i];
        }
        ipmiInstance.sendRequest(NETFN_DCMI, (byte)command, data, handler);
    }
}
