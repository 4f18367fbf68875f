/*
 * Stand-in for the host's plugin SDK, which can't be had here: the callback that gets a request's
 * result or its failure.
 */
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {

    int handleEvent(Object result, Throwable e);
}
