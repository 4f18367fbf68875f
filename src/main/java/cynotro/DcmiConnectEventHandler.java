/*
 * Connects to a node as a chain of asynchronous requests. Each IPMI or DCMI request is sent with
 * this handler as its callback, and handleEvent picks the reply's meaning from currentPhase,
 * checks it, records capabilities on the plugin instance, then sets the next phase and sends the
 * next request. The order is: IPMI session, device model, DCMI supported capabilities, FRU product
 * name, optional capabilities, enhanced statistics or power reading, sensor info (with an IPMI
 * fallback), power-limit deactivation, then a trial power-limit set. Most failures after the
 * session opens go through onRecvException, which disconnects; the disconnect reply then reports
 * the stored exception to the user callback.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiConnectEventHandler extends Dcmi10EventHandler {

	/**
	 * Plugin that receives the product name, capability set and connection state built up during
	 * the steps; its inband fields are also read at the IPMI_CONNECT step.
	 */
	CynoTroImpl pluginInstance;
	/**
	 * Step whose reply the next handleEvent call belongs to. It is always assigned before the
	 * matching request goes out, and issueCommand must run first so it is not null.
	 */
	ConnectPhase currentPhase;
	/**
	 * Exception kept by onRecvException until the disconnect reply arrives in ERR_EXIT and it is
	 * passed to the user callback.
	 */
	private Throwable failedException;
	/* Internal State for a successful connection*/
	boolean isConnected = false;
	public DcmiConnectEventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commands, 
											 CynoTroImpl pluginInstance){
		super(userCallback, commands);
		this.pluginInstance = pluginInstance;
	}
	
	/**
	 * Receives either a result or an exception for the request sent in the current phase and
	 * advances the chain. Every path returns 0.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public int handleEvent(Object result, Throwable e){
		if (e!=null) {
			PluginLogger.error("DcmiConnectEventHandler @"+ currentPhase.toString() + " failed with exception: " + e.getMessage());
			// A failed session open gets one retry. If the failure concerns the session privilege
			// level and the level is 4, it drops to 2 and reconnects, with the phase still
			// IPMI_CONNECT. A second failure skips this branch because the level is no longer 4.
			if (e instanceof PluginOperationFailedException &&
				currentPhase == ConnectPhase.IPMI_CONNECT) {
				// check session privilege issue; retry with a lower privilege level
				PluginOperationFailedException oe = (PluginOperationFailedException)e;
				if ((oe.getOperationFailureReason() == PluginOperationFailureReason.SET_SESSION_PRIVILEGE_LEVEL_FAILED ||
						(oe.getMessage() != null && oe.getMessage().contains("insufficient privilege"))) &&
						commandExecutor.getIpmiInstance().getPrivilegeLevel() == 4 ) {
					try {
						commandExecutor.getIpmiInstance().setPrivilegeLevel((byte)2);
						commandExecutor.getIpmiInstance().connect(this);
					} catch (PluginIllegalArgumentException e1) {
						this.onRecvException(e1);
					}
					// Returns early so the switch does not also report the first failure.
					return 0;
				}
			}
		}
		// Each case handles the reply to the request issued when that phase was set. Steps that
		// send another request catch its exceptions and route them to onRecvException.
		switch(currentPhase){
			case IPMI_CONNECT:
				/* 
				 * Try to establish Inband session if required arguments are available
				 */
				if (pluginInstance.inbandAddress.length() > 0 && 
					pluginInstance.inbandUser.length() > 0 && 
					pluginInstance.inbandPassword.length() > 0 && 
					pluginInstance.inbandOsType.length() > 0) {
					/*
					 * As we don't get any response from connect command. Not sure whether we get authorization response
					 * or fail from the system.
					 */
					pluginInstance.inbandCommand.getNodeCapabilities();
				}
				// The inband request above is sent whether or not the IPMI connect succeeded; only
				// after it are the error and result checked.
				if(e!=null) {
					this.scheduleUserCallback(userCallback ,false,e);
					break;
				}
				if (result == null) {
					this.scheduleUserCallback(userCallback ,false,new PluginOperationFailedException("invalid response data"));
					break;
				}
				// The connect reply is a Boolean. Only true continues to the model query.
				boolean ipmiConnected = (Boolean)result;
				if (ipmiConnected) {
					this.currentPhase = ConnectPhase.GET_MODEL;
					commandExecutor.getIpmiInstance().getDeviceModel(this);
				} else {
					// isConnected is still false here, so the caller sees a failed connection.
					this.scheduleUserCallback(userCallback ,isConnected,new PluginCommunicationException("ipmi connect failed!"));
				}
				break;
			case GET_MODEL:
				// A model error or missing model does not stop the chain; the trimmed value is not
				// kept.
				if (e == null) {
					((String)result).trim();
				} 	
				// Ignore if no Product is found.
				this.currentPhase = ConnectPhase.DCMI_SUPP_CAP;
				try {
					// Capability parameter 1; its reply is parsed by onRecvSuppportedCapabilities.
					commandExecutor.getDcmiCapabilities((byte)1, this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				break;
			case DCMI_SUPP_CAP:
				if (e!=null) {
					this.onRecvException(e);
					break;
				}
				if (result == null) {
					this.onRecvException(new PluginOperationFailedException("invalid response data"));
					break;
				}
				this.onRecvSuppportedCapabilities((IpmiPayloadResponse)result);
				break;
			case GET_PRODUCT_NAME:
				if (e!=null) {
					this.onRecvException(e);
					break;
				}
				if (result == null) {
					this.onRecvException(new PluginOperationFailedException("invalid response data"));
					break;
				}
				String productName = (String)result;
				pluginInstance.setProductName(productName);
				// Correction time is minVal scaled by 1000 with a floor of 6000. For example,
				// minVal 10 gives 10000, while minVal 3 or 6 gives 6000. Unknown product names
				// leave the policy unchanged.
				if(Dcmi10Config.correctioinTimeRangeTable.containsKey(productName)) {
					int minvalue = Dcmi10Config.correctioinTimeRangeTable.get(productName).minVal;
					commandExecutor.getCurPolicy().setCorrectionTime((minvalue > 6)? minvalue*1000: 6000 );
				}
				if(Dcmi10Config.powerLimitRangeTable.containsKey(productName)) {
					commandExecutor.getCurPolicy().setPowerLimit(Dcmi10Config.powerLimitRangeTable.get(productName).maxPowerDraw);
				}
				// This set was created in onRecvSuppportedCapabilities; the power-control entries
				// are added to it.
				NodeCapabilities caps = pluginInstance.getCapabilities();
				caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
				caps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
				caps.addCapability(NodeCapabilityType.POWER_ON);
				caps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
				caps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
				pluginInstance.setCapabitilies(caps);
				this.currentPhase = ConnectPhase.DCMI_OPT_CAP;
				try {
					// Capability parameter 3; its reply is parsed by onRecvOptAttributes.
					commandExecutor.getDcmiCapabilities((byte)3, this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				break;
				
			case DCMI_OPT_CAP:
				if (e!=null) {
					this.onRecvException(e);
					break;
				}
				if (result == null) {
					this.onRecvException(new PluginOperationFailedException("invalide response data"));
					break;
				}
				this.onRecvOptAttributes((IpmiPayloadResponse)result);
				break;
			// Reached only as the reply to the disconnect started by onRecvException. isConnected
			// is true if the supported-capabilities step had passed, so the callback can get true
			// together with an exception.
			case ERR_EXIT: 
				pluginInstance.setConnectionState(false);
				this.scheduleUserCallback(userCallback ,isConnected,failedException);
				break;
			case DCMI_SENSOR_INFO:
				// A DCMI sensor-info error does not abort; thermal discovery falls back to the
				// IPMI node capabilities query.
				if (e != null) {
					// Fall back to Do IPMI Discovery
					currentPhase = ConnectPhase.IPMI_SENSOR_INFO;
					try {
						commandExecutor.getIpmiInstance().getNodeCapabilities(this);
					}catch(Exception e1){
						this.onRecvException(e1);
					}
					break;
				}
				if (result == null) {
					this.onRecvException(new PluginOperationFailedException("invalide response data"));
					break;
				}
				this.onRecvSensorInfo((IpmiPayloadResponse)result);
				break;
			case DCMI_ACT_POWER_LIMIT:
				// The deactivation reply and any error are ignored. The chain next tries a
				// power-limit set with exception action 17 to see if the node accepts power-limit
				// commands.
				currentPhase = ConnectPhase.DCMI_SET_POWER_LIMIT;
				try {
					commandExecutor.getCurPolicy().setExceptionAction((byte)17);
					commandExecutor.setDcmiPowerLimit(commandExecutor.getCurPolicy(), this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				break;
			case DCMI_SET_POWER_LIMIT:
				// With no error the completion code stays 0. A PluginOperationFailedException
				// supplies the node's completion code for onRecvSetPowerLimit to judge. Any other
				// exception aborts.
				byte completionCode = 0;
				if (e != null) {
					if (e instanceof PluginOperationFailedException ) {
						completionCode = ((PluginOperationFailedException)e).getOperationFailureCompletionCode();
					}else {
						this.onRecvException(e);
						break;
					}
				}
				this.onRecvSetPowerLimit(completionCode);
				break;
			case IPMI_SENSOR_INFO:
				// A failed IPMI query is ignored. THERMAL is added only when IPMI reports it, and
				// the plugin is told to read temperature over IPMI. Either way the chain moves to
				// power-limit deactivation.
				if (e == null && result != null) {
					NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities)result;
					if (ipmiNodeCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)) {
						// The thermal sensor can be read using IPMI
						NodeCapabilities nodeCaps = pluginInstance.getCapabilities();
						nodeCaps.addCapability(NodeCapabilityType.THERMAL);
						pluginInstance.setCapabitilies(nodeCaps);
						pluginInstance.setUsingIpmiThermalReading(true);
					}
				}
				currentPhase  = ConnectPhase.DCMI_ACT_POWER_LIMIT;
				try {
					commandExecutor.activeDeactivePowerLimit(false, this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				break;
			// Reply to capability parameter 5. An error, or fewer than 5 data bytes, falls back to
			// the power-reading check.
			case DCMI_ENHAN_STAT:
				{
					if (e != null) {
						currentPhase = ConnectPhase.DCMI_GET_POWER;
						try { commandExecutor.getDcmiPowerReading(this,0, true);
						}catch(Exception e1) {
							this.onRecvException(e1);
						}
						break;
					}
					
					IpmiPayloadResponse rspMsg = (IpmiPayloadResponse)result;
					byte[] data = rspMsg.getAddData();
					if (data.length < 5) {
						currentPhase = ConnectPhase.DCMI_GET_POWER;
						try { commandExecutor.getDcmiPowerReading(this,0, true);
						}catch(Exception e1) {
							this.onRecvException(e1);
						}
						break;
					}
					
					//sanity check a return message
					if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
						this.onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities", 
																			PluginOperationFailureReason.BAD_INTEGRITY_CODE));
						break;
					}
					
					boolean onlyHasInsPowerCap = true;
					// Byte 4 is the sensor count, and bytes from 5 on are scanned within the array
					// length. For example, count 2 with bytes 0x00, 0x01 finds a nonzero low six
					// bits in the second byte and clears the flag. A count of 0, or a negative
					// signed byte, leaves it true.
					if (data[4] != 0) { // the number of returned sensors

						int total = data[4];
						
						for (int i=0; i < total; i++) {
							if (5+i < data.length && ((data[5+i] & 0x3f) != 0)) {
								//has other instant power sensor so don't consider using the instant power sensor
								onlyHasInsPowerCap = false;
								break;
							}
						}
					}
					// When no other power sensor is reported, the power reading decides whether
					// instantaneous power is usable.
					if (onlyHasInsPowerCap) {
						//need to continue to get power reading
						currentPhase = ConnectPhase.DCMI_GET_POWER;
						try { commandExecutor.getDcmiPowerReading(this,0, true);
						}catch(Exception e1) {
							this.onRecvException(e1);
						}
						break;
					}

				}
				
				// Reached when another power sensor was found, so the power reading is skipped and
				// sensor discovery starts.
				this.currentPhase = ConnectPhase.DCMI_SENSOR_INFO;
				try {
					commandExecutor.getDcmiSensorInfo((byte)1,(byte)64,(byte)0,(byte)0,this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				break;
			case DCMI_GET_POWER:
				// Only the message of the original error is kept in the wrapped exception.
				if (e!=null) {
					this.onRecvException(new PluginOperationFailedException(e.getMessage()));
					break;	
				}
				
				if (result == null) {
					this.onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities", 
																			PluginOperationFailureReason.BAD_INTEGRITY_CODE));
					
					break;
				}
				
				IpmiPayloadResponse response = (IpmiPayloadResponse)result;
				
				//sanity check a return message
				
				byte[] datas = response.getAddData();
				// The reply needs at least 18 bytes and a first byte equal to DCMI_EXT_ID before
				// byte 17 is read.
				if ((datas != null && datas.length < 18) || datas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
					this.onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
					break;
				}
				
				// Bit 0x40 of byte 17 decides whether instantaneous power is supported. Without it
				// the connection fails with the same not-supported error as a bad reply.
				boolean instantaneousPowerSensorSupported = (datas[17] & 0x40) != 0;
				
				if (instantaneousPowerSensorSupported) {
					NodeCapabilities capabilities = pluginInstance.getCapabilities();
					// POWER is replaced by INSTANT_POWER, so the node exposes only the
					// instantaneous form.
					capabilities.removeCapability(NodeCapabilityType.POWER);
					capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
					pluginInstance.setCapabitilies(capabilities);
					currentPhase = ConnectPhase.DCMI_SENSOR_INFO;
					try {
						commandExecutor.getDcmiSensorInfo((byte)1,(byte)64,(byte)0,(byte)0,this);
					}catch(Exception e1){
						this.onRecvException(e1);
					}
				}else{
					this.onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
					break;
				}
		}
		
		return 0;
	}
	
	/**
	 * Starts the chain. A null executor is reported through the user callback with a null result
	 * instead of being thrown. Otherwise the phase is set before connect so the first reply
	 * dispatches to IPMI_CONNECT.
	 */
	public void issueCommand() throws PluginIllegalArgumentException {
		if (commandExecutor == null) {
			this.scheduleUserCallback(userCallback, null, new PluginIllegalArgumentException("command executor is null!"));
			return;
		}
		currentPhase = ConnectPhase.IPMI_CONNECT;
		commandExecutor.getIpmiInstance().connect(this);
		return;

	}
	
	/**
	 * The phase must become ERR_EXIT before disconnect, since the disconnect reply comes back to
	 * handleEvent. A later call replaces the stored exception.
	 */
	void onRecvException(Throwable t) {
		currentPhase = ConnectPhase.ERR_EXIT;
		failedException = t;
		commandExecutor.getIpmiInstance().disconnect(this); //close ipmi session before finishing
	}
	
	/**
	 * Parses capability parameter 3. A failed completion aborts. Fewer than 6 bytes still moves on
	 * to parameter 5, keeping the capabilities found so far.
	 */
	public void onRecvOptAttributes(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException e) {
			this.onRecvException(e);
			return;
		}
		
		byte[] data = rspMsg.getAddData();
		
		if (data.length < 6) {
			/*
			 * if we cannot find the optional capability, 
			 * we still can keep the other two capabilities
			 */
			currentPhase = ConnectPhase.DCMI_ENHAN_STAT;
			try {
				commandExecutor.getDcmiCapabilities((byte)5, this);
			}catch(Exception e1){
				this.onRecvException(e1);
			}
			return;
		}
		
		//sanity check a return message
		if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			this.onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", 
																PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
		}
		
		//cache the information for further command
		commandExecutor.setRsAddr(data[4]);
		commandExecutor.setTargetChannelNum((byte)((data[5] & 0xf0) >> 4));
		
		NodeCapabilities caps = pluginInstance.getCapabilities();
		if (caps.isCapabilitySupported(NodeCapabilityType.POWER)) {
			//get both enhanced/instantaneous power capabilities
			currentPhase = ConnectPhase.DCMI_ENHAN_STAT;
			try {
				commandExecutor.getDcmiCapabilities((byte)5, this);
			}catch(Exception e1){
				this.onRecvException(e1);
			}
		}else {
			// Without POWER the connection ends as a success here, skipping the power and thermal
			// steps.
			this.scheduleUserCallback(userCallback, true, null);
		}
		return;
	}
	
	/**
	 * Parses DCMI sensor info. A failed completion, fewer than 3 bytes or a wrong first byte
	 * aborts the connection.
	 */
	public void onRecvSensorInfo(IpmiPayloadResponse rspMsg){
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException e) {
			this.onRecvException(e);
			return;
		}
		
		byte[] data = rspMsg.getAddData();
		// 2 bytes at least for group info + entity instance + 1byte record count (zero)
		if (data.length < 3) {
			this.onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}
		
		//sanity check a return message
		if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			this.onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", 
																PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
		}
		
		// THERMAL comes from DCMI only when there are at least 5 bytes and byte 1 is positive.
		// Otherwise thermal support is looked up over IPMI and the power-limit steps follow from
		// IPMI_SENSOR_INFO.
		if (data.length >= 5 && data[1] > 0) {
			NodeCapabilities caps = pluginInstance.getCapabilities();
			caps.addCapability(NodeCapabilityType.THERMAL);
			pluginInstance.setCapabitilies(caps);
			
			//now ready to send DCMI_ACT_POWER_LIMIT
			currentPhase  = ConnectPhase.DCMI_ACT_POWER_LIMIT;
			try {
				commandExecutor.activeDeactivePowerLimit(false, this);
			}catch(Exception e1){
				this.onRecvException(e1);
			}
		}else {
			//will use IPMI command to monitor the CPU temperatures.
			currentPhase  = ConnectPhase.IPMI_SENSOR_INFO;
			try {
				commandExecutor.getIpmiInstance().getNodeCapabilities(this);
			}catch(Exception e1){
				this.onRecvException(e1);
			}
		}
		return;
	}
	
	/**
	 * Completion codes are signed bytes, so -128 matches 0x80. Code 0 or one of the listed codes
	 * counts as power limiting being supported, and CONTROL_POWER_LIMIT is added.
	 */
	@SuppressWarnings("deprecation")
	public void onRecvSetPowerLimit(byte completionCode) {
		if (completionCode == 0 ||
			completionCode == -128 ||
			completionCode == -124 ||
			completionCode == -123 ||
			completionCode == -119) {
			//power limit command is supported, so add this capability
			NodeCapabilities caps = pluginInstance.getCapabilities();
			caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
			pluginInstance.setCapabitilies(caps);
		}else {
			// retry with a different exception action
			if (commandExecutor.getCurPolicy().getExceptionAction() == 17) {
				commandExecutor.getCurPolicy().setExceptionAction((byte)2);
				try {
					commandExecutor.setDcmiPowerLimit(commandExecutor.getCurPolicy(),this);
				}catch(Exception e1){
					this.onRecvException(e1);
				}
				return;
			}
		}
		
		// Reaching this point means the connection succeeded, with or without power-limit control.
		this.scheduleUserCallback(userCallback, true, null);
		return;
	}
	
	/**
	 * Parses capability parameter 1. It needs a successful completion, at least 7 bytes and a
	 * first byte of DCMI_EXT_ID.
	 */
	public void onRecvSuppportedCapabilities(IpmiPayloadResponse rspMsg) {
		try {
			rspMsg.verifySuccessfulCompletion();
		} catch (PluginOperationFailedException e) {
			this.onRecvException(e);
			return;
		}
		
		byte[] data = rspMsg.getAddData();
		//sanity check a return message
		if (data.length < 7) {
			this.onRecvException(new PluginOperationFailedException("Invalid response message length"));
			return;
		}
		if(data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
			this.onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities", 
																PluginOperationFailureReason.BAD_INTEGRITY_CODE));
			return;
	    }
			
		/*
		 *  Add the Major and Minor version for the DCMI for future operation
		 *  if the function "Test Event" is supported
		 *  TODO: Add Test event commands
		 */
		commandExecutor.setVersionInfo(data[1] + "." + data[2]);
		
		// A new set replaces any capabilities the plugin held, and later steps add to this one.
		NodeCapabilities caps = new NodeCapabilities();
		caps.addCapability(NodeCapabilityType.FAN_EVENT);
		caps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
		caps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
		caps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
		caps.addCapability(NodeCapabilityType.TEST_EVENT);
		/*
		 * TODO: Add Asset Tag Capability
		 *       Add Boot Capabilities
		 *
		 *       These things have to take care at AC Recovery
		 */
		
		// power capability supported?
		/*
		 * TODO: Add Power Control Capability
		 *       remove from here to ActiveDeactive Response
		 */
		if ((data[5] & 0x01) != 0){
			
			caps.addCapability(NodeCapabilityType.POWER);
			pluginInstance.setCapabitilies(caps);
			// The node counts as connected from here, so later failures report true together with
			// the exception.
			isConnected = true;
			pluginInstance.setConnectionState(isConnected);
			try {
				currentPhase = ConnectPhase.GET_PRODUCT_NAME;
				commandExecutor.getIpmiInstance().getFruProductName(this);
			} catch (Exception e1) {
				this.onRecvException(e1);
			}
			
		} else {
			this.onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
			return;
		}
		return;
	}

}
