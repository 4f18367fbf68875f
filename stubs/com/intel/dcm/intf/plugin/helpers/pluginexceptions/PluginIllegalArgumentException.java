/*
 * Stand-in for the host's plugin SDK, which can't be had here.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
