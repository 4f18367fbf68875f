/*
 * Stand-in for the in-band channel to the node's operating system, which can't be had here: it
 * only counts the requests it is asked.
 */
package inband;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;

public class InbandCommand {

    public int requests;

    public InbandCommand(String address, String user, String password, String osType) {
    }

    public NodeCapabilities getNodeCapabilities() {
        requests++;
        return new NodeCapabilities();
    }
}
