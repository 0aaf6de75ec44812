/*
 * One step of a DPS arrange calculation. handler runs this step's handlerRequest on the item's
 * request and then the next step set by setNext, so steps form a chain over one DpsArrangeBO.
 */
package kd.mmc.mds.common.dpsarrange.handler;

import kd.mmc.mds.common.dpsarrange.pojo.DpsArrangeBO;

public abstract class AbstractDPSArrangeCalcHandler {

	private AbstractDPSArrangeCalcHandler next;

	public AbstractDPSArrangeCalcHandler setNext(AbstractDPSArrangeCalcHandler next) {
		this.next = next;
		return next;
	}

	public void handler(DpsArrangeBO obj) {
		handlerRequest(obj);
		if (next != null) {
			next.handler(obj);
		}
	}

	protected abstract void handlerRequest(DpsArrangeBO obj);
}
