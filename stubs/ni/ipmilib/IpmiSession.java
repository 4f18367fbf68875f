/*
 * Stand-in for the IPMI library, which can't be had here: an IPMI session to the node's BMC, here
 * the stand-in BMC. Every reply reaches its handler later, on the library's own thread.
 */
package ni.ipmilib;

import bmc.Bmc;

import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;

public class IpmiSession {

    private static final ExecutorService network = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ipmi");
        thread.setDaemon(true);
        return thread;
    });

    private final String user;
    private final String password;
    private byte privilegeLevel = 4;
    private volatile Bmc bmc;

    public IpmiSession(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Answers true once the session is open, false on a wrong user or password.
     */
    public void connect(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        if (user == null || password == null) {
            throw new PluginIllegalArgumentException("user and password are required");
        }
        send(handler, () -> {
            // The node is read from the file named by the system property bmc.node and never from
            // an address, so every session in this stub reaches that one node, whereas an IPMI
            // session is opened to the node at its own address.
            Bmc node = new Bmc();
            if (!node.authenticate(user, password)) {
                return false;
            }
            if (!node.setSessionPrivilegeLevel(privilegeLevel)) {
                throw new PluginOperationFailedException("privilege level " + privilegeLevel + " is above the user's",
                                                         PluginOperationFailureReason.SET_SESSION_PRIVILEGE_LEVEL_FAILED);
            }
            bmc = node;
            return true;
        });
    }

    public void disconnect(NodeCommEventHandler handler) {
        send(handler, () -> {
            bmc = null;
            return true;
        });
    }

    public byte getPrivilegeLevel() {
        return privilegeLevel;
    }

    public void setPrivilegeLevel(byte privilegeLevel) {
        this.privilegeLevel = privilegeLevel;
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        read(handler, "model");
    }

    public void getFruProductName(NodeCommEventHandler handler) {
        read(handler, "fru.0.productName");
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        read(handler, "fru.0.assetTag");
    }

    public void getMacAddress(NodeCommEventHandler handler) {
        read(handler, "mac");
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        read(handler, "serial");
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        read(handler, "guid");
    }

    public void getFruData(byte fruId, NodeCommEventHandler handler) {
        send(handler, () -> {
            FruData fru = new FruData();
            fru.productManufacturer = text("fru." + fruId + ".manufacturer");
            return fru;
        });
    }

    /**
     * Answers the capabilities found in the sensor records: THERMAL for a temperature sensor.
     */
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        send(handler, () -> {
            NodeCapabilities capabilities = new NodeCapabilities();
            for (IpmiSdr sdr : getSdrHashSet()) {
                if (sdr.getRecordType() == 1 && sdr.getSensorType() == 1) {
                    capabilities.addCapability(NodeCapabilityType.THERMAL);
                }
            }
            return capabilities;
        });
    }

    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler handler) {
        send(handler, () -> {
            if (type != NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS) {
                throw new PluginIllegalArgumentException(type + " is not measured over IPMI");
            }
            SystemOnStatusData status = new SystemOnStatusData();
            status.isSystemOn = text("power").equals("on");
            return status;
        });
    }

    public byte[] getFirmwareVersion() {
        String[] version = bmc().value("firmware").split("\\.");
        return new byte[] {Byte.parseByte(version[0]), Byte.parseByte(version[1])};
    }

    public Set<IpmiSdr> getSdrHashSet() {
        Set<IpmiSdr> records = new HashSet<IpmiSdr>();
        for (String record : bmc().value("sdr").split(",")) {
            records.add(new IpmiSdr(record));
        }
        return records;
    }

    /**
     * Sends a request; a reply whose completion code is not 0 reaches the handler as a
     * PluginOperationFailedException carrying that code.
     */
    public void sendRequest(byte netFn, byte command, byte[] data, NodeCommEventHandler handler) {
        send(handler, () -> verified(bmc().request(netFn, command, data)));
    }

    private void read(NodeCommEventHandler handler, String key) {
        send(handler, () -> text(key));
    }

    private String text(String key) throws PluginOperationFailedException {
        return new String(verified(bmc().read(key)).getAddData(), StandardCharsets.UTF_8);
    }

    private static IpmiPayloadResponse verified(IpmiPayloadResponse response) throws PluginOperationFailedException {
        response.verifySuccessfulCompletion();
        return response;
    }

    private Bmc bmc() {
        Bmc node = bmc;
        if (node == null) {
            throw new IllegalStateException("no IPMI session");
        }
        return node;
    }

    private void send(NodeCommEventHandler handler, Callable<Object> request) {
        network.execute(() -> {
            Object result = null;
            Throwable error = null;
            try {
                result = request.call();
            } catch (Exception e) {
                error = e;
            }
            handler.handleEvent(result, error);
        });
    }
}
