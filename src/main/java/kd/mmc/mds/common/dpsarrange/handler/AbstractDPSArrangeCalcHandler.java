/*
 * One step of a DPS arrange calculation: handler runs the step's handlerRequest on the item's
 * request (DpsArrangeBO).
 */
package kd.mmc.mds.common.dpsarrange.handler;

import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;

public abstract class AbstractDPSArrangeCalcHandler {

	public void handler(DpsArrangeBO obj) {
		handlerRequest(obj);
	}

	protected abstract void handlerRequest(DpsArrangeBO obj);
}
