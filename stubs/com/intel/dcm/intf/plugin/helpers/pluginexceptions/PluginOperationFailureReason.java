/*
 * Stand-in for the host's plugin SDK, which can't be had here: why an operation failed.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public enum PluginOperationFailureReason {
    SET_SESSION_PRIVILEGE_LEVEL_FAILED,
    BAD_INTEGRITY_CODE,
    ERROR_COMPLETION_CODE
}
