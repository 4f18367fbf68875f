/*
 * Stand-in for the host's plugin SDK, which can't be had here: a power reading, in watts.
 */
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int avgValue;
    public int currentValue;
    public int minValue;
    public int maxValue;
}
