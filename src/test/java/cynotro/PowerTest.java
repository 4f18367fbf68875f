/*
 * Tests power monitoring: monitored connects and sets a DCM sampling period. Tests then read
 * aggregated power, run powerMonitorTask by hand to add samples, and check the plugin's period
 * fields, the sample list and the polling task. Samples land on another thread, so tests poll
 * powerDataList until the expected count or a new head appears before reading again.
 */
package cynotro;

import static org.junit.Assert.*;

import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.TimerTask;

import org.junit.Test;

public class PowerTest {

    private static final String INACTIVE_READING = "dcmi.powerReadings=DC C8 00 BE 00 D7 00 CD 00 00 00 00 00 60 EA 00 00 00";

    private static CynoTroImpl monitored(int samplingPeriod, String... changes) throws Exception {
        CynoTroImpl plugin = Nodes.connected(changes);
        assertNull(Nodes.answer(reply -> plugin.setPowerSamplingPeriod(reply, samplingPeriod)).error);
        return plugin;
    }

    private static void assertReading(int avg, int min, int max, Reply reply) {
        assertNull(reply.error);
        PowerMeasurementData data = (PowerMeasurementData)reply.result;
        assertEquals(avg, data.avgValue);
        // The reading's current value is expected to equal its average.
        assertEquals(avg, data.currentValue);
        assertEquals(min, data.minValue);
        assertEquals(max, data.maxValue);
    }

    @Test
    public void setsTheLargestNodePeriodThatDividesTheRequest() throws Exception {
        // 20 s is a multiple of 4 and 10 but not of 60, so the node period is 10 with raw code
        // 0x0A: unit bits 00 for seconds and value 10.
        CynoTroImpl plugin = monitored(20);
        assertEquals(10, plugin.nodeSamplingPeriod);
        assertEquals(0x0A, plugin.nodeRawSamplingPeriod);
        assertEquals(20, plugin.dcmSamplingPeriod);
        assertTrue(plugin.isPowerMonitoring.get());
    }

    @Test
    public void refusedSamplingPeriods() throws Exception {
        CynoTroImpl plugin = Nodes.connected();
        // 7 is a multiple of none of the node periods 4, 10 and 60, so the request fails and
        // monitoring stays off.
        Reply reply = Nodes.answer(r -> plugin.setPowerSamplingPeriod(r, 7));
        assertTrue(reply.error.getMessage().endsWith(
            "node sampling periods: 0 ~ 0 seconds; 4 ~ 4 seconds; 10 ~ 10 seconds; 60 ~ 60 seconds; "));
        assertFalse(plugin.isPowerMonitoring.get());

        // Here byte 4 claims three periods, so the reply needs 8 bytes but has only 6, and reading
        // the periods fails on length.
        CynoTroImpl shortReply = Nodes.connected("dcmi.capabilities.5=DC 01 05 02 03 04");
        reply = Nodes.answer(r -> shortReply.setPowerSamplingPeriod(r, 8));
        assertEquals("Invalid response message length", reply.error.getMessage());
    }

    @Test
    public void readingBeforeAPeriodIsSetFails() throws Exception {
        Reply reply = Nodes.answer(Nodes.connected()::getPowerReading);
        assertEquals((byte)0x80, ((PluginOperationFailedException)reply.error).getOperationFailureCompletionCode());
    }

    @Test
    public void aggregatesReadingsOverTheSamplingPeriod() throws Exception {
        CynoTroImpl plugin = monitored(180);
        assertReading(205, 190, 215, Nodes.answer(plugin::getPowerReading));
        // Two manual runs plus the sample from the first reading should make three samples.
        plugin.powerMonitorTask.run();
        plugin.powerMonitorTask.run();
        while (plugin.powerDataList.size() < 3) {
            Thread.sleep(10);
        }
        assertReading(210, 170, 260, Nodes.answer(plugin::getPowerReading));
    }

    @Test
    public void shorterSamplingPeriodTrimsStoredReadings() throws Exception {
        CynoTroImpl plugin = monitored(180);
        Nodes.answer(plugin::getPowerReading);
        plugin.powerMonitorTask.run();
        plugin.powerMonitorTask.run();
        while (plugin.powerDataList.size() < 3) {
            Thread.sleep(10);
        }
        assertNull(Nodes.answer(reply -> plugin.setPowerSamplingPeriod(reply, 60)).error);
        DcmiPowerMonitorData newest = plugin.powerDataList.getFirst();
        plugin.powerMonitorTask.run();
        // powerDataList keeps the newest sample first, so a changed head shows that the new sample
        // has landed.
        while (plugin.powerDataList.getFirst() == newest) {
            Thread.sleep(10);
        }
        // A 60 s request gets the 60 s node period, so one sample covers it and the older samples
        // are dropped.
        assertEquals(1, plugin.powerDataList.size());
    }

    @Test
    public void inactiveMeasurementAsksForThePowerState() throws Exception {
        assertReading(10, 10, 10, Nodes.answer(monitored(180, INACTIVE_READING, "power=off")::getPowerReading));
        Reply reply = Nodes.answer(monitored(180, INACTIVE_READING)::getPowerReading);
        assertEquals("System is on, but the power measurement is not available", reply.error.getMessage());
    }

    @Test
    public void nodePeriodChangeReschedulesPolling() throws Exception {
        CynoTroImpl plugin = monitored(180);
        Nodes.answer(plugin::getPowerReading);
        TimerTask first = plugin.powerMonitorTask;
        Nodes.answer(reply -> plugin.setPowerSamplingPeriod(reply, 20));
        Nodes.answer(plugin::getPowerReading);
        // cancel() returning false shows the first task had no runs left to prevent once the node
        // period moved from 60 s (for 180) to 10 s (for 20).
        assertFalse(first.cancel());
        assertNotSame(first, plugin.powerMonitorTask);
        assertEquals(10, plugin.lastNodeSamplingPeriod);
        assertEquals(0x0A, plugin.lastNodeRawSamplingPeriod);
    }

    @Test
    public void disconnectStopsPollingAndClosesTheSession() throws Exception {
        CynoTroImpl plugin = monitored(180);
        Nodes.answer(plugin::getPowerReading);
        TimerTask task = plugin.powerMonitorTask;
        assertEquals(true, Nodes.answer(plugin::disconnect).result);
        // When run after disconnect, the task is expected to clear powerMonitorTask rather than
        // poll.
        task.run();
        assertNull(plugin.powerMonitorTask);
        assertFalse(task.cancel());
        assertThrows(IllegalStateException.class, () -> plugin.getNodeSysInfo(new Reply()));
    }
}
