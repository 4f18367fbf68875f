/*
 * Samples a node's DCMI power readings on a timer and answers callers with a time-weighted average
 * over the configured DCM window. issueCommand starts a TimerTask on the shared static Timer, or
 * replaces it when the node sampling period has changed, and sends one reading at once. Each timer
 * run calls queryPowerData, and every response comes back to handleEvent. handleEvent turns each
 * response or error into a timestamped entry at the front of the plugin's powerDataList, trims the
 * list to the window, then answers every caller waiting in callerList. getAggregatedPowerData
 * reads that list and leaves the reason for any failure in failureException, which both answering
 * paths pass on.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.util.Timer;
import java.util.TimerTask;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiGetPowerReadingEventHandler extends Dcmi10EventHandler {

    /**
     * Value put in every power field when the node reports it is not on, so a powered-off node
     * yields a reading rather than a failure.
     */
    private static int nodeShutdownPower = 10;
    /**
     * One Timer shared by all handler instances, so a single background thread runs the polling
     * task of every node.
     */
    public static Timer timer = new Timer();
    /**
     * Holds the state shared across handlers: the sample list, waiting callers, sampling periods,
     * the monitoring flag and the current polling task.
     */
    private CynoTroImpl pluginInstance;

    /* Failure from the last aggregation attempt, reported to waiting callers */
    private Throwable failureException = null;

    public DcmiGetPowerReadingEventHandler(NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor,
            CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;

    }


    @Override
    public int handleEvent(Object result, Throwable error) {

        // One entry is built per call and recorded below, except when the reading defers to a
        // system-on query and returns early.
        DcmiPowerMonitorData dcmiPowerData = new DcmiPowerMonitorData();
        Throwable failure = null;
        PowerMeasurementData pwData = new PowerMeasurementData();

        if (error != null) {
            failure = error;
        }
        else if (result == null) {
            failure = new PluginOperationFailedException("invalid response data");
        }

        // Failures are still recorded with a timestamp, so getAggregatedPowerData can report the
        // newest entry's error when no entry in the window succeeded.
        if (failure != null) {
            dcmiPowerData.timestamp = System.currentTimeMillis();
            dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
            dcmiPowerData.e = failure;
        }
        else {
            // A SystemOnStatusData result is the answer to the follow-up system-on query that is
            // issued further down with this handler.
            if (result instanceof SystemOnStatusData) {

                SystemOnStatusData systemStatus = (SystemOnStatusData) result;

                if (!systemStatus.isSystemOn) {
                    pwData.avgValue = nodeShutdownPower;
                    pwData.minValue = nodeShutdownPower;
                    pwData.maxValue = nodeShutdownPower;
                    pwData.currentValue = nodeShutdownPower;
                    dcmiPowerData.e = null;
                    dcmiPowerData.powerData = pwData;
                    dcmiPowerData.timestamp = System.currentTimeMillis();
                    dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
                }
                else{
                    PluginLogger.error("[" + commandExecutor.getIPAddress() +
                                       "], System is on, but power measurement is not avaiable");
                    failure = new PluginOperationFailedException("System is on, but the power measurement is not available");
                    dcmiPowerData.timestamp = System.currentTimeMillis();
                    dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
                    dcmiPowerData.e = failure;
                }
            }
            else{
                // Any other non-null result is treated as a raw DCMI response; the length check
                // below guarantees that index 17, the status byte, exists.
                IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) result;
                byte[] data = rspMsg.getAddData();

                if (data == null || data.length < 18) {
                failure = new PluginOperationFailedException("Invalid response message length" + (data == null ? 0 : data.length));
                }
                else if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                    failure = new PluginOperationFailedException(
                            "Fail to get power reading",
                            PluginOperationFailureReason.BAD_INTEGRITY_CODE);
                }
                else{
                    // Layout read here: byte 0 is the DCMI id, then current, min, max and average
                    // are two-byte little-endian values at offsets 1, 3, 5 and 7, eight bytes are
                    // skipped, and the status byte sits at offset 17.
                    int idx = 1;
                    pwData.currentValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                    idx = idx + 2;
                    pwData.minValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                    idx = idx + 2;
                    pwData.maxValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                    idx = idx + 2;
                    pwData.avgValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                    idx = idx + 2;
                    idx = idx + 4; // timestamp
                    idx = idx + 4; // representative period
                    int status = ByteArrayUtil.int1FromByteArray(data, idx);

                    // When bit 0x40 is clear the reading is not used; the node's on status is
                    // queried with this handler instead, that answer produces the entry, and
                    // nothing is recorded now.
                    if ((status & 0x40) == 0) {
                        commandExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                        return 0;
                    }
                    else{
                        dcmiPowerData.powerData = pwData;
                    }

                }
                // Reached both for a good reading and for a length or id failure; on failure
                // powerData stays unset and e carries the reason.
                dcmiPowerData.e = failure;
                dcmiPowerData.timestamp = System.currentTimeMillis();
                dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
            }
        }
        // The newest entry goes to the front, which getAggregatedPowerData relies on when it
        // checks getFirst for freshness.
        synchronized(pluginInstance.powerDataList) {

            pluginInstance.powerDataList.addFirst(dcmiPowerData);
            if (pluginInstance.lastNodeSamplingPeriod != 0) {
                // With dcmSamplingPeriod 60 and lastNodeSamplingPeriod 10, adding the seventh
                // entry drops the oldest, leaving six. When the limit shrinks, every extra entry goes.
                while (pluginInstance.powerDataList.size() > pluginInstance.dcmSamplingPeriod / pluginInstance.lastNodeSamplingPeriod) {
                    pluginInstance.powerDataList.removeLast();
                }
            }
            else{
                // With a zero period the size limit would divide by zero, so the list is emptied
                // instead.
                pluginInstance.powerDataList.clear();
            }
        }
        // Callers that issueCommand queued while no fresh data existed are all answered now, each
        // with the aggregate or with the failure it left in failureException.
        synchronized(pluginInstance.callerList) {
            while (!pluginInstance.callerList.isEmpty()) {
                PowerMeasurementData powerData = getAggregatedPowerData();
                if (powerData != null) {
                    scheduleUserCallback(pluginInstance.callerList.removeFirst(), powerData, null);
                }
                else {
                    scheduleUserCallback(pluginInstance.callerList.removeFirst(), null, failureException);
                }
            }
        }

        return 0;
    }


    /**
     * Answers one caller and keeps polling running at the current node sampling period. The caller
     * gets the aggregate at once if a fresh one exists; otherwise it waits in callerList until the
     * next handleEvent. When nodeSamplingPeriod differs from the period the running task was built
     * for, that task is cancelled and replaced. A new task first fires one period after
     * scheduling, hence the immediate reading.
     */
    public void issueCommand() throws PluginIllegalArgumentException {


        // Before a sampling period has been configured, or while monitoring is off, the caller
        // fails at once and no polling starts.
        if (pluginInstance.nodeSamplingPeriod == 0 || !pluginInstance.isPowerMonitoring.get()) {
            scheduleUserCallback(userCallback, null,
                                 new PluginOperationFailedException("Sampling period has not been set", PluginOperationFailureReason.ERROR_COMPLETION_CODE,
                                                                    (byte)0x80, (byte)0x02));
            return;
        }

        PowerMeasurementData powerMeasurementData = getAggregatedPowerData();

        if (powerMeasurementData != null) {
            scheduleUserCallback(userCallback, powerMeasurementData, null);
        }
        else {
            synchronized(pluginInstance.callerList) {
                pluginInstance.callerList.addLast(userCallback);
            }
        }

        synchronized(pluginInstance.powerMonitorLock) {
            if (pluginInstance.nodeSamplingPeriod != pluginInstance.lastNodeSamplingPeriod && pluginInstance.powerMonitorTask != null) {
                pluginInstance.powerMonitorTask.cancel();
                pluginInstance.powerMonitorTask = null;
            }

            if (pluginInstance.powerMonitorTask == null) {
                pluginInstance.powerMonitorTask = new TimerTask() {
                    @Override
                    public void run() {
                        queryPowerData();
                    }
                };
                // The last* copies record what the running task uses, so a later change to
                // nodeSamplingPeriod is caught by the comparison above; handleEvent also uses them
                // for sample intervals and the list limit.
                pluginInstance.lastNodeSamplingPeriod = pluginInstance.nodeSamplingPeriod;
                pluginInstance.lastNodeRawSamplingPeriod = pluginInstance.nodeRawSamplingPeriod;
                // Timer.schedule uses a fixed delay: the first run comes one period after
                // scheduling, and each later run one period after the previous one. Period 10
                // gives 10000 ms for both.
                timer.schedule(pluginInstance.powerMonitorTask, pluginInstance.lastNodeSamplingPeriod * 1000,
                               pluginInstance.lastNodeSamplingPeriod * 1000);
                // First issue of power reading command
                commandExecutor.getDcmiPowerReading(this, pluginInstance.lastNodeRawSamplingPeriod, true);
            }
        }
        return;

    }

    // issue power reading command
    public void queryPowerData() {
        // Runs on the shared Timer thread. Once monitoring has been switched off the task is
        // cancelled, though the reading below is still sent on this run. Catching every exception
        // keeps one node's failure from ending the Timer thread that the other nodes' tasks share.
        try {
            synchronized(pluginInstance.powerMonitorLock) {
                if (!pluginInstance.isPowerMonitoring.get() && pluginInstance.powerMonitorTask != null) {
                    pluginInstance.powerMonitorTask.cancel();
                    pluginInstance.powerMonitorTask = null;
                }
            }
            commandExecutor.getDcmiPowerReading(this,
                                                pluginInstance.lastNodeRawSamplingPeriod, true);
        }
        catch (Exception ex) {
            PluginLogger.error("DCMI node [" + pluginInstance.ip + "] met the exception: " + ex.toString());
        }
    }

    /**
     * Combines the samples inside the DCM window into one reading: the average is weighted by each
     * sample's interval, min and max are taken over all samples, and current equals the average.
     * Returns null and sets failureException when the list is empty, when the newest entry is
     * stale, or when no entry in the window succeeded.
     */
    public PowerMeasurementData getAggregatedPowerData() {
        long currentTime = System.currentTimeMillis();
        int totalPowerData = 0;
        int totalElapsedTime = 0;
        // Starting value that any smaller sample minimum replaces; if every minimum is 50000 or
        // more, 50000 is returned.
        int minValue = 50000;
        int maxValue = 0;
        boolean hasData = false;

        synchronized(pluginInstance.powerDataList) {

            if (pluginInstance.powerDataList.isEmpty()) {
                failureException = new PluginOperationFailedException("there is no available power data in the cycle");
                return null;
            }

            // Freshness test on the newest entry: with lastNodeSamplingPeriod 10, data that is
            // 8000 ms old or older counts as stale, which leaves a two-second margin before the
            // next poll.
            if (currentTime - pluginInstance.powerDataList.getFirst().timestamp >= (pluginInstance.lastNodeSamplingPeriod * 1000L) - 2000L) {
                failureException = new PluginOperationFailedException("there is no latest power data in the cycle");
                return null;
            }

            for (DcmiPowerMonitorData powerMonitorData : pluginInstance.powerDataList) {
                // Window test: with dcmSamplingPeriod 60, entries younger than 58500 ms count, and
                // failed entries inside the window are skipped.
                if ((currentTime - powerMonitorData.timestamp) < (pluginInstance.dcmSamplingPeriod * 1000 - 1500)) {
                    if (powerMonitorData.e == null) {
                        hasData = true;
                        totalPowerData =
                            totalPowerData + powerMonitorData.powerData.avgValue * powerMonitorData.timeTaskInterval;
                        totalElapsedTime = totalElapsedTime + powerMonitorData.timeTaskInterval;
                        if (minValue > powerMonitorData.powerData.minValue) {
                            minValue = powerMonitorData.powerData.minValue;
                        }
                        if (maxValue < powerMonitorData.powerData.maxValue) {
                            maxValue = powerMonitorData.powerData.maxValue;
                        }
                    }
                }
            }

            if (!hasData) {
                // The newest entry's error, possibly null, is passed on as the failure.
                failureException = pluginInstance.powerDataList.getFirst().e;
                return null;
            }

            // build the aggregated response
            PowerMeasurementData powerMeasurementData = new PowerMeasurementData();
            // Example: averages 100 and 200, each over interval 10, give (1000 + 2000) / 20 = 150;
            // integer division drops any remainder.
            powerMeasurementData.avgValue = totalPowerData / totalElapsedTime;
            powerMeasurementData.currentValue = powerMeasurementData.avgValue;
            powerMeasurementData.minValue = minValue;
            powerMeasurementData.maxValue = maxValue;
            failureException = null;
            return powerMeasurementData;
        }
    }
}
