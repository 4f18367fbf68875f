/*
 * Query steps of the system information chain; the run order differs from the declaration order.
 */
package cynotro;

enum GetNodeSysInfoPhase {
    GET_MAC_ADDRESS,
    GET_DEVICE_MODEL,
    GET_PRODUCT_SERIAL,
    GET_USER_DEFINED_TAG,
    GET_SYSTEM_GUID,
    GET_IRMC_VERSION,
    GET_FRU_DATA
}
