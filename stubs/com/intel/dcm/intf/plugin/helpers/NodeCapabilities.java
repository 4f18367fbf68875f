/*
 * Stand-in for the host's plugin SDK, which can't be had here: the set of a node's capabilities.
 */
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;
import java.util.Set;

public class NodeCapabilities {

    private final Set<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType capability) {
        capabilities.add(capability);
    }

    public void removeCapability(NodeCapabilityType capability) {
        capabilities.remove(capability);
    }

    public boolean isCapabilitySupported(NodeCapabilityType capability) {
        return capabilities.contains(capability);
    }
}
