package com.renrilin.detect;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.google.common.base.Optional;

/**
 * Supplies identity and plan details for the machine, which are stamped onto detection events.
 */
public interface IDetectionContextProvider {

	/**
	 * @return Get the device guid of the computer where detection is occurring
	 */
	ComputerGuid getMyDeviceGuid();

	/**
	 * @return Get the local address
	 */
	String getMyAddress();

	/**
	 * @return Get the remote address of the server
	 */
	String getMyRemoteAddress();

	/**
	 * @return Get the user uid for the current logged in user on the computer
	 */
	String getMyUserUid();

	/**
	 * @return Get the security plan associated with the computer
	 */
	Optional<PlanUid> getMySecurityPlanUid();

	/**
	 * @return The archive spec associated with the security plan associated with the computer
	 * @throws InvalidPlanArchiveSpecException
	 */
	PlanArchiveSpec getMySecurityPlanArchiveSpec() throws InvalidPlanArchiveSpecException;
	
	/**
	 * @return The next event uid to use for the detection engine
	 */
	EventUid getNextEventUid();
}
