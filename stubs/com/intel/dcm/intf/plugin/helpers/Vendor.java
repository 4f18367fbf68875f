/*
 * Stand-in for the host's plugin SDK, which can't be had here: a node's vendor, recognised by its
 * name in a model name or a FRU manufacturer.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
    DELL,
    INTEL,
    LENOVO,
    SUPERMICRO,
    OTHERS;

    public static Vendor getVendorForModelName(String name) {
        for (Vendor vendor : values()) {
            if (vendor != OTHERS && name != null && name.toUpperCase().contains(vendor.name())) {
                return vendor;
            }
        }
        return OTHERS;
    }

    public static Vendor getVendorforFru(FruData fru) {
        return getVendorForModelName(fru.productManufacturer);
    }
}
