package cynotro;

/**
 * The steps of DcmiConnectEventHandler. Declaration order is not run order.
 */
enum ConnectPhase {
    IPMI_CONNECT,
    GET_MODEL,
    DCMI_SUPP_CAP,
    GET_PRODUCT_NAME,
    DCMI_OPT_CAP,
    ERR_EXIT,
    DCMI_SENSOR_INFO,
    DCMI_ACT_POWER_LIMIT,
    DCMI_SET_POWER_LIMIT,
    IPMI_SENSOR_INFO,
    DCMI_ENHAN_STAT,
    DCMI_GET_POWER
}
