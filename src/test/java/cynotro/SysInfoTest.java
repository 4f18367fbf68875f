/*
 * Checks the NodeSysInfo that getNodeSysInfo answers on a connected node. It covers the default
 * stub values, how the vendor is chosen, the fallbacks when the OEM request or the MAC read is
 * refused, and a failed read reaching the callback.
 */
package cynotro;

import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import org.junit.Test;

public class SysInfoTest {

    private static final String GUID = "8f2a6c1e-5b3d-4e7a-9c10-2d4b6e8f0a13";

    private static Reply sysInfo(String... changes) throws Exception {
        return Nodes.answer(Nodes.connected(changes)::getNodeSysInfo);
    }

    private static NodeSysInfo info(String... changes) throws Exception {
        Reply reply = sysInfo(changes);
        assertNull(reply.error);
        return (NodeSysInfo)reply.result;
    }

    @Test
    public void readsSystemInfo() throws Exception {
        NodeSysInfo info = info();
        assertEquals("DCMI", info.nodeDesc);
        assertEquals("DCMI Supermicro SX300 M2", info.deviceModel);
        assertEquals("Server", info.deviceType);
        assertEquals(Vendor.INTEL, info.vendor);
        assertEquals("0a:1b:2c:3d:4e:5f", info.nodeMacAddress);
        assertEquals("0A:1B:2C:3D:4E:5F", info.nodePlatformId);
        assertEquals("SN0042", info.assetTag);
        assertEquals("rack-12", info.userDefinedTag);
        assertEquals(GUID, info.systemGuid);
        assertEquals("iRMC", info.mngFirmwareType);
        assertEquals("3.25", info.nodeFirmwareVer);
    }

    @Test
    public void vendorComesFromTheModelUnlessTheBaseBoardFruNamesAKnownOne() throws Exception {
        // Naming an unknown base board manufacturer, or changing the sdr record, leaves the vendor
        // taken from the Supermicro device model.
        assertEquals(Vendor.SUPERMICRO, info("fru.0.manufacturer=Acme").vendor);
        assertEquals(Vendor.SUPERMICRO, info("sdr=1:1:CPU1 Temp").vendor);
    }

    @Test
    public void refusedOemRequestKeepsTheIpmiFirmwareVersion() throws Exception {
        NodeSysInfo info = info("irmc");
        assertEquals("2.05", info.nodeFirmwareVer);
        assertNull(info.mngFirmwareType);
        assertEquals(GUID, info.systemGuid);
    }

    @Test
    public void belowAdministratorThePlatformIdComesFromGuidAndAssetTag() throws Exception {
        NodeSysInfo info = info("privilege=2");
        assertNull(info.nodeMacAddress);
        assertEquals("[" + GUID + "][SN0042]", info.nodePlatformId);
        assertEquals("[SN0042]", info("privilege=2", "guid=").nodePlatformId);
    }

    @Test
    public void failedStepReachesTheCallback() throws Exception {
        // With no guid value the BMC answers 0xC1, and the callback gets that completion code with
        // a null result.
        Reply reply = sysInfo("guid");
        assertNull(reply.result);
        assertEquals((byte)0xC1, ((PluginOperationFailedException)reply.error).getOperationFailureCompletionCode());
    }
}
