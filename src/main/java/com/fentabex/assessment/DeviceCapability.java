/*
 * Process-wide capability flags held as static ints, all starting at 0; UplinkCapability raises
 * both SYSTEM_IO flags to 1 during its tests.
 */
package com.fentabex.assessment;

public class DeviceCapability {
	public static int SYSTEM_IO_CAPABILITY_AVAILABLE = 0;
	public static int SYSTEM_IO_CAPABILITY_FORCE_CLOSE_IO = 0;
	public final static int CAPABILITY_MULTIPLE_UPLINK_YES = 0;
	public final static int CAPABILITY_MULTIPLE_UPLINK_NO = 1;
	public static int CAPABILITY_MULTIPLE_UPLINK = 0;
}
