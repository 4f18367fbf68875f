/*
 * Stand-in for the host's plugin SDK, which can't be had here: what a node can do.
 */
package com.intel.dcm.intf.plugin.helpers;

public enum NodeCapabilityType {
    CONTROL_POWER_LIMIT,
    FAN_EVENT,
    HARD_POWER_OFF,
    INSTANT_POWER,
    MONITORING_SEL_STATUS,
    MONITORING_SYSTEM_ON_STATUS,
    POWER,
    POWER_ON,
    POWER_SUPPLY_EVENT,
    POWER_UNIT_EVENT,
    PROCESSOR_THERMAL_TRIP,
    SOFT_POWER_OFF,
    TEST_EVENT,
    THERMAL
}
