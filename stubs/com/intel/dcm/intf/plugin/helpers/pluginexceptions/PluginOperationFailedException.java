/*
 * Stand-in for the host's plugin SDK, which can't be had here: a failed operation, with its reason
 * and the completion code the node answered.
 */
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {

    private final PluginOperationFailureReason reason;
    private final byte completionCode;

    public PluginOperationFailedException(String message) {
        this(message, null);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        this(message, reason, (byte)0, (byte)0);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason,
                                          byte completionCode, byte command) {
        super(message);
        this.reason = reason;
        this.completionCode = completionCode;
    }

    public PluginOperationFailureReason getOperationFailureReason() {
        return reason;
    }

    public byte getOperationFailureCompletionCode() {
        return completionCode;
    }
}
