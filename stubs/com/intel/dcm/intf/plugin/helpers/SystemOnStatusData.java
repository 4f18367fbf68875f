/*
 * Stand-in for the host's plugin SDK, which can't be had here: whether a node is powered on.
 */
package com.intel.dcm.intf.plugin.helpers;

public class SystemOnStatusData {
    public boolean isSystemOn;
}
