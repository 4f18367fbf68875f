/*
 * Stand-in for the host's plugin SDK, which can't be had here: a sampling period range, in seconds.
 */
package com.intel.dcm.intf.plugin.helpers;

public class SamplingPeriod {
    public int minVal;
    public int maxVal;
}
