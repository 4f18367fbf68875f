/*
 * Stand-in for the host's plugin SDK, which can't be had here: the FRU data a vendor is read from.
 */
package com.intel.dcm.intf.plugin.helpers;

public class FruData {
    public String productManufacturer;
}
