package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Reads the node's rolling average periods (DCMI capabilities parameter 5) and answers them in
 * seconds as a SamplingPeriod array. samplingFreqeucyMap keeps the raw code of each.
 */
public class DcmiGetSamplingPeriodsEventHandler extends Dcmi10EventHandler {

    /* Seconds in each unit of bits 7-6: seconds, minutes, hours, days */
    private static final int[] unitSeconds = {1, 60, 3600, 86400};

    CynoTroImpl pluginInstance;

    public DcmiGetSamplingPeriodsEventHandler(NodeCommEventHandler userCallback,
        Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        commandExecutor.getDcmiCapabilities((byte)5, this);
    }

    @Override
    public int handleEvent(Object result, Throwable error) {

        if (error != null) {
            scheduleUserCallback(userCallback, null, error);
            return 0;
        }
        if (result == null) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalid response data"));
            return 0;
        }

        byte[] data = ((IpmiPayloadResponse) result).getAddData();
        // Byte 4 holds the number of periods, one byte each from byte 5.
        if (data.length < 5 || data.length < 5 + (data[4] & 0xFF)) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("Invalid response message length"));
            return 0;
        }
        if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("Fail to get the sampling periods",
                                                                                        PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return 0;
        }

        SamplingPeriod [] periods = new SamplingPeriod[data[4] & 0xFF];
        synchronized (pluginInstance.samplingFreqeucyMap) {
            for (int index = 0; index < periods.length; ++index) {
                byte rawPeriod = data[5 + index];
                // Bits 7-6 give the unit and bits 5-0 the value, so 0x41 is one minute.
                periods[index] = new SamplingPeriod();
                periods[index].minVal = (rawPeriod & 0x3F) * unitSeconds[(rawPeriod & 0xC0) >> 6];
                periods[index].maxVal = periods[index].minVal;
                pluginInstance.samplingFreqeucyMap.put(periods[index].minVal, rawPeriod);
            }
        }
        scheduleUserCallback(userCallback, periods, null);
        return 0;
    }
}
