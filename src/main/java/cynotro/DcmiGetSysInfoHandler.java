/*
 * Collects a node's system information by chaining IPMI and DCMI queries, each issued with this
 * handler so that its answer returns to handleEvent. The phase field records which query is
 * outstanding; handleEvent stores the answer in nodeSysInfo, sets the next phase and issues the
 * next query. The last phase hands nodeSysInfo to the user callback. The order is MAC address,
 * device model, product serial, FRU data only when a BaseBoard FRU locator exists, user-defined
 * tag, system GUID, then the iRMC version.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Iterator;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;

public class DcmiGetSysInfoHandler extends Dcmi10EventHandler {

    /**
     * Built fresh by issueCommand and filled in step by step across the handleEvent calls.
     */
    NodeSysInfo nodeSysInfo;
    /**
     * Phase of the query whose answer the next handleEvent call receives; it is set before each
     * query is issued.
     */
    GetNodeSysInfoPhase phase;


    public DcmiGetSysInfoHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor) {
        super(userCallback, commandExecutor);

    }

    @Override
    public int handleEvent(Object result, Throwable error) {

        // An error ends the chain and is reported, except at the MAC step below privilege level 4,
        // where control falls through and the chain continues. A failed iRMC version query still
        // delivers the information gathered so far.
        if (error != null) {
            PluginLogger.error("DcmiGetSysInfoHandler Fail @" +
                               phase.toString() + " with exception: " + error.getMessage());

            //Show error message for GET MAC address only in Administrator (privilege level 4)
            if (phase != GetNodeSysInfoPhase.GET_MAC_ADDRESS || commandExecutor.getIpmiInstance().getPrivilegeLevel() == 4) {
                if (phase == GetNodeSysInfoPhase.GET_IRMC_VERSION) {
                    scheduleUserCallback(userCallback, this.nodeSysInfo, null);
                } else {
                    scheduleUserCallback(userCallback, null, error);
                }
                return 0;
            }
        }

        // The same exemption applies to a null result, so at the MAC step a non-administrator can
        // reach the switch with a null result.
        if (result == null && (phase != GetNodeSysInfoPhase.GET_MAC_ADDRESS || commandExecutor.getIpmiInstance().getPrivilegeLevel() == 4)) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalid response data"));
            return 0;
        }

        switch (phase) {
        case GET_MAC_ADDRESS:

            // A null result makes toUpperCase throw here; for a non-administrator the exception is
            // only logged and the chain moves on to the device model.
            try {
                nodeSysInfo.nodeMacAddress = (String)result;
                nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
            } catch (Exception ex) {
                PluginLogger.error("Convert Mac Address failed with exception: " + ex.getMessage());
                if (commandExecutor.getIpmiInstance().getPrivilegeLevel() == 4) {
                    scheduleUserCallback(userCallback, null, ex);
                    return 0;
                }
            }
            phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
            commandExecutor.getIpmiInstance().getDeviceModel(this);
            break;

        case GET_DEVICE_MODEL:
            String model = (String)result;
            if (model != null && model.length() > 0) {

                // deviceModel starts as DCMI, so a model X gives DCMI X; an empty or null model
                // leaves it unchanged.
                nodeSysInfo.deviceModel = nodeSysInfo.deviceModel + " " + model;
                commandExecutor.setModel(model);
                nodeSysInfo.vendor  = Vendor.getVendorForModelName(model);

            }
            phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
            commandExecutor.getIpmiInstance().getProductSerialNumber(this);
            break;

        case GET_PRODUCT_SERIAL:
            nodeSysInfo.assetTag = (String)result;

            // A null id means no BaseBoard locator was found, so FRU data is skipped and the tag
            // query follows directly.
            Byte fruDeviceId = getBaseBoardFruDeviceId();

            if (fruDeviceId != null) {
                phase = GetNodeSysInfoPhase.GET_FRU_DATA;
                commandExecutor.getIpmiInstance().getFruData(fruDeviceId, this);
            } else {
                phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
                commandExecutor.getIpmiInstance().getFruProductAssetTag(this);
            }
            break;

        case GET_FRU_DATA:
            FruData frudata = (FruData)result;
            // The vendor taken from the model name is only replaced when the FRU data names a
            // vendor other than OTHERS.
            if (frudata != null && Vendor.getVendorforFru(frudata) != Vendor.OTHERS) {
                nodeSysInfo.vendor = Vendor.getVendorforFru(frudata);
            }

            phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
            commandExecutor.getIpmiInstance().getFruProductAssetTag(this);
            break;


        case GET_USER_DEFINED_TAG:

            nodeSysInfo.userDefinedTag = (String)result;
            phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
            commandExecutor.getIpmiInstance().getSystemGuid(this);
            break;


        case GET_SYSTEM_GUID:

            String systemGuid = (String)result;
            if (systemGuid != null && systemGuid.length() > 0) {
                nodeSysInfo.systemGuid = systemGuid;
            }
            // Below privilege level 4 the MAC-based platform id is replaced: GUID G and serial S
            // give [G][S], and either part is left out when empty.
            if(commandExecutor.getIpmiInstance().getPrivilegeLevel() != 4){
                nodeSysInfo.nodePlatformId = "";
                if( systemGuid != null && systemGuid.length() > 0){
                    nodeSysInfo.nodePlatformId += "[" + systemGuid + "]";
                }
                if(nodeSysInfo.assetTag != null && !nodeSysInfo.assetTag.isEmpty()){
                    nodeSysInfo.nodePlatformId += "[" + nodeSysInfo.assetTag + "]";
                }
            }
            phase = GetNodeSysInfoPhase.GET_IRMC_VERSION;
            // If the OEM command cannot be sent, the collected information is delivered with the
            // firmware version set in issueCommand.
            try {
                commandExecutor.getIRMCInfo(this);
            }
            catch (Exception ex) {
                PluginLogger.error("try to send iRMC OEM command failed with exception: " + ex.getMessage());
                scheduleUserCallback(userCallback, nodeSysInfo, null);
                return 0;
            }
            break;


        case GET_IRMC_VERSION:

            nodeSysInfo.mngFirmwareType = "iRMC";
            IpmiPayloadResponse response = (IpmiPayloadResponse)result;
            byte[] data = response.getAddData();
            // Byte 4 is the major part, and each nibble of byte 5 is read as a decimal digit, so 2
            // and 0x35 give 2.35.
            nodeSysInfo.nodeFirmwareVer = data[4] + "." + String.format("%02d", ((data[5] & 0xF0) >> 4) * 10 + (data[5] & 0x0F));
            scheduleUserCallback(userCallback, nodeSysInfo, null);
            break;

        default:
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalid get node sys info phase"));
            break;
        }
        return 0;

    }


    public void issueCommand() throws PluginIllegalArgumentException {

        // Resets the collected information and starts the chain at the MAC step. The firmware
        // version from the IPMI instance, such as bytes 1 and 5 giving 1.05, stays unless the iRMC
        // step replaces it.
        nodeSysInfo = new NodeSysInfo();
        nodeSysInfo.nodeDesc = "DCMI";
        nodeSysInfo.deviceModel = "DCMI";
        nodeSysInfo.deviceType = "Server";
        byte [] firmwareVersion = commandExecutor.getIpmiInstance().getFirmwareVersion();
        nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);

        phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        commandExecutor.getIpmiInstance().getMacAddress(this);

    }

    /**
     * Scans the cached SDRs for a FRU device locator whose device string is BaseBoard, ignoring
     * case, and returns the first match's FRU device id. Returns null when nothing matches or the
     * scan throws.
     */
    private Byte getBaseBoardFruDeviceId() {
        try {
            Iterator<IpmiSdr> sdrIterator = commandExecutor.getIpmiInstance().getSdrHashSet().iterator();

            IpmiSdr sdr = null;
            while (sdrIterator.hasNext()) {
                sdr = sdrIterator.next();
                // record type 17: FRU device locator
                if (sdr.getRecordType() == 17 &&
                    sdr.getDeviceString().equalsIgnoreCase("BaseBoard")) {
                    return sdr.getFruDeviceId();
                }
            }
        } catch (Exception ex) {
            PluginLogger.error("Get Base Board Serial Number failed with exception: " + ex.getMessage());
        }
        return null;
    }
}
