/*
 * Reads and sets the disk I/O priority of the whole process through the macOS libc functions
 * getiopolicy_np and setiopolicy_np, called via JNIWrapper on the library inherited from
 * AMacFileUtility. Both methods pass the same policy type and scope and map between MacIOPriority
 * and its int value. main is a manual check: it round-trips each enum value, then reads the
 * policy, sets it to throttle and reads it again.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;

public class IOPolicy extends AMacFileUtility
{
    static private final Logger log = LoggerFactory.getLogger(IOPolicy.class);
	private static final IOPolicy instance = new IOPolicy();
	
	/**
	 * 0 selects disk I/O as the policy type in both native calls.
	 */
	private static final int IOPOL_TYPE_DISK = 0;
	
	/**
	 * 0 applies the policy to the whole process rather than only the calling thread.
	 */
	private static final int IOPOL_SCOPE_PROCESS = 0;
	
	private IOPolicy() {}
	public static IOPolicy getInstance() { return instance; }

	/**
	 * Set current file manager i/o policy.
	 * @param priority {@link MacIOPriority}
	 * @return the native call's return value
	 */
	public int setIoPolicy(MacIOPriority priority)
	{
		// int setiopolicy_np(int, int, int);
		Function f = library.getFunction("setiopolicy_np");
		// setiopolicy_np returns 0 on success and -1 on failure; the value is logged and returned
		// as is.
		Int32 ret = new Int32();
		
		f.invoke(ret, new Parameter[]{ new Int32(IOPOL_TYPE_DISK), new Int32(IOPOL_SCOPE_PROCESS), new Int32(priority.value())} );
		int result = (int)ret.getValue();
		
		log.info("setIoPolicy(): priority="+priority + ", result="+result);
		return result;
	}
	
	/**
	 * Get current file manager i/o policy. 
	 * @return the current {@link MacIOPriority}
	 */
	public MacIOPriority getIoPolicy()
	{
		// int getiopolicy_np(int, int);
		Function f = library.getFunction("getiopolicy_np");
		Int32 ret = new Int32();
		
		f.invoke(ret, new Parameter[]{ new Int32(IOPOL_TYPE_DISK), new Int32(IOPOL_SCOPE_PROCESS) });
		int result = (int)ret.getValue();
		
		MacIOPriority iop = MacIOPriority.fromValue(result);
		
		log.debug(("getIoPolicy(): priority="+iop));
		return iop;
	}
	
	public static void main(String[] args)
	{
		System.out.println("arch64bit="+SystemProperties.isArch64bit());
		// adds the test library path for the jniwrapper library
		TestLibPath.addTestDir();

		// Checks the value()/fromValue() round trip before any native call is made.
		testEnum();
		
		IOPolicy io = IOPolicy.getInstance();
		MacIOPriority ioPolicy = io.getIoPolicy();
		System.out.println("BEFORE ioPolicy="+ioPolicy);

		// Affects the whole process, so the following read should report IOPOL_THROTTLE if the set
		// succeeded.
		io.setIoPolicy(MacIOPriority.IOPOL_THROTTLE);
		
		ioPolicy = io.getIoPolicy();
		System.out.println("AFTER ioPolicy="+ioPolicy);
	}
	
	private static void testEnum()
	{
		test(MacIOPriority.IOPOL_DEFAULT);
		test(MacIOPriority.IOPOL_NORMAL);
		test(MacIOPriority.IOPOL_PASSIVE);
		test(MacIOPriority.IOPOL_THROTTLE);
		try
		{
			// 6 is expected to be outside the enum, so fromValue should throw; reaching the next
			// line means it returned instead.
			MacIOPriority.fromValue(6);
			System.out.println("FAILED invalid valid!");
		}
		catch (Exception e)
		{
			System.out.println("Passed invalid valid! "+ e);
		}	
	}
	
	/**
	 * Prints the constant, its int value and whether fromValue maps that value back to the same
	 * constant; the identity comparison works because enum constants are singletons.
	 */
	private static void test(MacIOPriority i)
	{
		int val = i.value();
		MacIOPriority a = MacIOPriority.fromValue(val);
		System.out.println(i+": "+val+"; "+ (a==i));
	}
}
