package cynotro;

import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;

/**
 * One polled power sample, or the failure that took its place.
 */
class DcmiPowerMonitorData {

    /* When the sample was taken, in ms */
    long timestamp;
    /* The node sampling period it stands for, in seconds */
    int timeTaskInterval;
    Throwable e;
    PowerMeasurementData powerData;
}
