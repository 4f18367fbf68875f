/*
 * Stand-in for the host's plugin SDK, which can't be had here: the host's log.
 */
package com.intel.dcm.core;

public class PluginLogger {

    public static void error(String message) {
        System.err.println("ERROR " + message);
    }
}
