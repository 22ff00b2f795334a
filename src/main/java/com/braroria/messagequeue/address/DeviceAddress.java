package com.braroria.messagequeue.address;

import com.braroria.messagequeue.RoutingException;

/**
 * 
 * The DeviceAddress can be represented in either human readable format or by an equivalent 8-byte long value.
 * 
 * In the long address, bits 8 to 31 are the enterpriseRoutingId. This value must be between 1 and 2^24 - 1.
 * 
 * In the long address, the next 20 bits are the deviceRoutingId.  This value must be between 1 and 2^20 - 1.
 * 
 * In the long address, the following 12 bits are the applicationId.  This value must be between 0 and 2^12 - 1.
 * 
 * An applicationId of zero addresses the device itself rather than a particular application.
 * 
 */
public class DeviceAddress extends RoutingAddress {
	
	
	/** 
	 * This is the enterprise component of the DeviceAddress which is 24 bits of the address.  
	 * Note that the enterprise routing id is stored in bytes 1 to 3 of the address. 
	 * 
	 * This value is between 0 and 2^24 - 1.  This value cannot be zero.  
	 */
	public final int enterpriseRoutingId;

	
	
	/**
	 * This is the device component of the DeviceAddress which is 20 bits of the address.
	 * 
	 * The first 16 bits of the deviceRoutingId are in bytes 4 and 5 of the address.
	 * The last 4 bits of the deviceRoutingId are stored in the 4 most significant bits of byte 6.
	 * 
	 * This value must be between 1 and 2^20 - 1, inclusive.  
	 */
	public final int deviceRoutingId;
	

	/**
	 * This is the application component of the DeviceAddress which is the right-most 12 bits of the address.  
	 * The first 4 bits of the applicationId are stored in the 4 least significant bits of byte 6 and the remaining 8 bits are stored in byte 7 of the address.
	 * 
	 * This value is between 0 and 2^12 - 1.
	 */
	public final int applicationId;
	

	/**
	 * Entry point for building a device address from its 8-byte form.
	 */
	protected static RoutingAddress parseDeviceAddress(byte[] values) throws RoutingException {
		return new DeviceAddress(values);
	}


	/**
	 * Fields are read from the bytes stored by super. Validation then rejects a parsed address
	 * whose enterprise or device id is zero.
	 */
	private DeviceAddress(byte[] values) throws RoutingException {
		super(values, AddressClass.DEVICE);
		
		// parse out the enterpriseRoutingId field
		this.enterpriseRoutingId = AddressParseUtil.parse8To31(bytes);
		
		// parse out the deviceRoutingId
		this.deviceRoutingId = AddressParseUtil.parse32To51(bytes);
		
		// parse out the applicationId field
		this.applicationId = AddressParseUtil.parse52to63(bytes);
		
		// Parsed fields cannot exceed their bit widths, so only the zero checks can fail here.
		validate();
	}


	/**
	 * Create a DeviceAddress using explicit field as input.
	 * 
	 * @param enterpriseId [1, 16777215].
	 * @param deviceId [1, 1048575].
	 * @param appId [0, 4095].
	 * @throws RoutingException If the input fields cannot be constructed into a valid address.
	 */
	public DeviceAddress(int enterpriseId, int deviceId, int appId) throws RoutingException {
		// set32To51 and set52To63 both OR into byte 6, and each writes only its own nibble.
		super(AddressClass.DEVICE);
		
		
		// set the enterpriseId field
		AddressParseUtil.set8To31(bytes, enterpriseId);
		this.enterpriseRoutingId = enterpriseId;
		
		// set the deviceId
		AddressParseUtil.set32To51(bytes, deviceId);
		this.deviceRoutingId = deviceId;
		
		// set the application id field
		AddressParseUtil.set52To63(bytes, appId);
		this.applicationId = appId;
		
		// Validation checks the fields, which keep the raw inputs, not the truncated bytes.
		// Example: deviceId 0x100000 is rejected even though its stored bits read back as 0.
		validate();
	}
	
	/**
	 * Enterprise and device ids must be non-zero. An application id of 0 is allowed.
	 */
	public void validate() throws RoutingException {
		if(enterpriseRoutingId == 0)
		{
			throw new RoutingException(1, "No enterprise id present for device");
		}
		else if(enterpriseRoutingId > AddressParseUtil.MAX_24_BIT)
		{
			throw new RoutingException(2, "Enterprise id cannot be larger than " + AddressParseUtil.MAX_24_BIT);
		}
		
		if(this.deviceRoutingId == 0)
		{
			throw new RoutingException(1, "No device id present" );
		}
		else if(this.deviceRoutingId > AddressParseUtil.MAX_20_BIT)
		{
			throw new RoutingException(2, "Device id cannot be greater than "+AddressParseUtil.MAX_20_BIT);
		}	
		
		if(this.applicationId > AddressParseUtil.MAX_12_BIT) 
		{
			throw new RoutingException(2, "Application id cannot be greater than "+AddressParseUtil.MAX_12_BIT);
		}
	}
	

	@Override
	public String debugString() {
		return String.format("enterprise=%d,device=%d,app=%d", this.enterpriseRoutingId, this.deviceRoutingId, this.applicationId);
	}
}
