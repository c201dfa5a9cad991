// Stands in for the platform's org.cuckoo.core.ScheduledAction: an action that the scheduler runs at its time (plain stand-in).
package org.cuckoo.core;

public interface ScheduledAction {
	void onTime(ScheduledActionContext ctx);
}
