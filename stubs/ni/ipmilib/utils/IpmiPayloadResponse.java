/*
 * Stand-in for the IPMI library, which can't be had here: a reply's completion code and data.
 */
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

public class IpmiPayloadResponse {

    private final byte completionCode;
    private final byte[] addData;

    public IpmiPayloadResponse(byte completionCode, byte[] addData) {
        this.completionCode = completionCode;
        this.addData = addData;
    }

    public byte[] getAddData() {
        return addData;
    }

    public void verifySuccessfulCompletion() throws PluginOperationFailedException {
        if (completionCode != 0) {
            throw new PluginOperationFailedException(String.format("completion code 0x%02X", completionCode),
                                                     PluginOperationFailureReason.ERROR_COMPLETION_CODE, completionCode, (byte)0);
        }
    }
}
