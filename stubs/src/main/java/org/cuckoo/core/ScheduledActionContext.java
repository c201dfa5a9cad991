// Stands in for the platform's org.cuckoo.core.ScheduledActionContext: the scheduler's context handed to an action (plain stand-in).
package org.cuckoo.core;

public interface ScheduledActionContext {
	void log(String message);
}
