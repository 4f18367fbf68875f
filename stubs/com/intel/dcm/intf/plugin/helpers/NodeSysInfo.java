/*
 * Stand-in for the host's plugin SDK, which can't be had here: a node's system info.
 */
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeFirmwareVer;
    public String nodeMacAddress;
    public String nodePlatformId;
    public Vendor vendor;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String mngFirmwareType;
}
