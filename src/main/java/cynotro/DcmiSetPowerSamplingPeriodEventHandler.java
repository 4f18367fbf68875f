/*
 * Applies a requested DCM sampling period to a node by first fetching the node's supported
 * sampling periods, then choosing the largest supported minimum that divides the request exactly.
 * issueCommand hands this handler as the callback to DcmiGetSamplingPeriodsEventHandler, so the
 * periods arrive in handleEvent. handleEvent writes the chosen node period, its raw code from
 * samplingFreqeucyMap and the DCM period into the shared plugin state, then turns monitoring on.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.LinkedList;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;

public class DcmiSetPowerSamplingPeriodEventHandler extends Dcmi10EventHandler {

    CynoTroImpl pluginInstance;
    /**
     * Requested DCM period; each candidate node period must divide it exactly.
     */
    int samplingPeriod;

    public DcmiSetPowerSamplingPeriodEventHandler(
        NodeCommEventHandler userCallback,
        Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance, int samplingPeriod) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
        this.samplingPeriod = samplingPeriod;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        new DcmiGetSamplingPeriodsEventHandler(this, commandExecutor, pluginInstance).issueCommand();
    }

    @Override
    public int handleEvent(Object result, Throwable error) {

        if (error != null) {
            scheduleUserCallback(userCallback, null, error);
            return 0;
        }



        // Only each range's minVal is a candidate; maxVal appears only in the failure text.
        SamplingPeriod [] spPeriods = (SamplingPeriod[]) result;
        LinkedList<Integer> exactlyDividedPeriods = new LinkedList<Integer>();
        for (int index = 0; index < spPeriods.length; ++index) {
            // Skipping zero keeps the modulo below from dividing by zero.
            if (spPeriods[index].minVal == 0) {
                continue;
            }
            if (samplingPeriod % spPeriods[index].minVal == 0) {
                exactlyDividedPeriods.add(spPeriods[index].minVal);
            }
        }
        if (exactlyDividedPeriods.isEmpty()) {
            String logString = "all the node supported sampling periods could not support DCM configuration, "
                               + "node sampling periods: ";
            for (int index = 0; index < spPeriods.length; ++index) {
                logString = logString + spPeriods[index].minVal + " ~ ";
                logString = logString + spPeriods[index].maxVal + " seconds; ";
            }
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException(logString));
        }
        else {

            // The largest divisor wins: a request of 60 with minimums 1, 7 and 10 keeps 1 and 10
            // and picks 10, giving six node samples per DCM window.
            int maxValue = 0;
            for (int sp : exactlyDividedPeriods) {
                if (maxValue < sp) {
                    maxValue = sp;
                }
            }
            pluginInstance.nodeSamplingPeriod = maxValue;

            synchronized (pluginInstance.samplingFreqeucyMap) {
                if (pluginInstance.samplingFreqeucyMap.get(maxValue) == null) {
                    String logString = "Could not find corresponding rawSamplingPeriod in frequency Map!";
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(logString));
                    return 0;
                }
                else {
                    // The raw code sent with each power reading command comes from this map;
                    // without an entry the request fails before the DCM period or the monitoring
                    // flag change.
                    pluginInstance.nodeRawSamplingPeriod = pluginInstance.samplingFreqeucyMap.get(maxValue).byteValue();
                }
            }
            pluginInstance.dcmSamplingPeriod = samplingPeriod;
            pluginInstance.isPowerMonitoring.set(true);
            // Success is signalled with null data and a null error.
            scheduleUserCallback(userCallback, null, null);
        }

        return 0;
    }

}
