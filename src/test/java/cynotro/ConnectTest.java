package cynotro;

import static com.intel.dcm.intf.plugin.helpers.NodeCapabilityType.*;
import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.util.EnumSet;

import ni.dcmilib.DcmiPowerLimitPolicy;

import org.junit.Test;

public class ConnectTest {

    @Test
    public void connectsAndFindsCapabilities() throws Exception {
        CynoTroImpl plugin = Nodes.connected();
        assertEquals(EnumSet.of(FAN_EVENT, POWER_SUPPLY_EVENT, POWER_UNIT_EVENT, PROCESSOR_THERMAL_TRIP, TEST_EVENT, POWER,
                                MONITORING_SEL_STATUS, MONITORING_SYSTEM_ON_STATUS, POWER_ON, HARD_POWER_OFF, SOFT_POWER_OFF,
                                THERMAL, CONTROL_POWER_LIMIT),
                     Nodes.capabilities(plugin));
        assertTrue(plugin.connectionState);
        assertFalse(plugin.usingIpmiThermalReading);
        assertEquals("SX300 M2", plugin.productName);
        assertEquals("1.5", plugin.commandExecutor.getVersionInfo());
        assertEquals(0x2C, plugin.commandExecutor.getRsAddr());
        assertEquals(3, plugin.commandExecutor.getTargetChannelNum());
        DcmiPowerLimitPolicy policy = plugin.commandExecutor.getCurPolicy();
        assertEquals(10000, policy.getCorrectionTime());
        // The expected 650 matches the SX300 M2 maximum power draw in Dcmi10Config.
        assertEquals(650, policy.getPowerLimit());
        assertEquals(17, policy.getExceptionAction());
    }

    @Test
    public void refusedExceptionActionIsRetriedWithAction2() throws Exception {
        CynoTroImpl plugin = Nodes.connected("dcmi.powerLimitActions=2");
        assertTrue(Nodes.capabilities(plugin).contains(CONTROL_POWER_LIMIT));
        assertEquals(2, plugin.commandExecutor.getCurPolicy().getExceptionAction());

        plugin = Nodes.connected("dcmi.powerLimitActions=1");
        assertFalse(Nodes.capabilities(plugin).contains(CONTROL_POWER_LIMIT));
    }

    @Test
    public void instantaneousPeriodAloneIsDecidedByThePowerReading() throws Exception {
        // By the layout DcmiGetSamplingPeriodsEventHandler reads, this parameter 5 reply lists one
        // period with code 0x00, which is 0 seconds. The second connect also swaps in a power
        // reading, and with it connect fails.
        CynoTroImpl plugin = Nodes.connected("dcmi.capabilities.5=DC 01 05 02 01 00");
        assertTrue(Nodes.capabilities(plugin).contains(INSTANT_POWER));
        assertFalse(Nodes.capabilities(plugin).contains(POWER));

        plugin = new CynoTroImpl();
        Reply reply = Nodes.connect(plugin, "dcmi.capabilities.5=DC 01 05 02 01 00",
                                    "dcmi.powerReadings=DC C8 00 BE 00 D7 00 CD 00 00 00 00 00 60 EA 00 00 00");
        assertEquals("Power Management Capability is not supported!", reply.error.getMessage());
        assertFalse(plugin.connectionState);
    }

    @Test
    public void thermalFallsBackToIpmiSensorRecords() throws Exception {
        CynoTroImpl plugin = Nodes.connected("dcmi.sensorInfo=DC 00 00");
        assertTrue(Nodes.capabilities(plugin).contains(THERMAL));
        assertTrue(plugin.usingIpmiThermalReading);

        plugin = Nodes.connected("dcmi.sensorInfo", "sdr=1:4:FAN1");
        assertFalse(Nodes.capabilities(plugin).contains(THERMAL));
    }

    @Test
    public void userWithPrivilege2IsRetriedAtLevel2() throws Exception {
        CynoTroImpl plugin = Nodes.connected("privilege=2");
        assertEquals(2, plugin.commandExecutor.getIpmiInstance().getPrivilegeLevel());
    }

    @Test
    public void inbandChannelIsAskedWhenAllFourValuesAreGiven() throws Exception {
        CynoTroImpl plugin = new CynoTroImpl();
        Nodes.use();
        Reply reply = Nodes.answer(r -> plugin.connect(r, "localhost", "admin", "secret", "localhost", "root", "pw", "linux"));
        assertEquals(true, reply.result);
        // All four inband values are non-empty, so connect builds an InbandCommand, and one
        // request is expected on it.
        assertEquals(1, plugin.inbandCommand.requests);
    }

    @Test
    public void failedConnects() throws Exception {
        Reply reply = Nodes.connect(new CynoTroImpl(), "password=other");
        assertEquals(false, reply.result);
        assertTrue(reply.error instanceof PluginCommunicationException);

        CynoTroImpl plugin = new CynoTroImpl();
        reply = Nodes.connect(plugin, "dcmi.capabilities.1=DC 01 05 02 00 00 00");
        assertEquals(false, reply.result);
        assertEquals("Power Management Capability is not supported!", reply.error.getMessage());
        assertFalse(plugin.connectionState);
        // After a failed connect, further calls throw IllegalStateException instead of answering
        // through the callback.
        assertThrows(IllegalStateException.class, () -> plugin.getNodeSysInfo(new Reply()));
    }
}
