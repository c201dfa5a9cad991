// Stands in for the platform's com.meldaria.util.ResourceLock: named locks shared by the program's threads (the platform's spanned the cluster).
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class ResourceLock {
	private static final Map<String, ReentrantLock> LOCKS = new HashMap<String, ReentrantLock>();

	private ResourceLock() {
	}

	/** A lock held; release gives it back. */
	public static final class LockHandle {
		private final ReentrantLock lock;
		private final Map<String, Object> properties = new HashMap<String, Object>();
		private String name;

		private LockHandle(ReentrantLock lock) {
			this.lock = lock;
		}

		public void release() {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
				if (name != null && !lock.isLocked()) {
					synchronized (ResourceLock.class) {
						HELD.remove(name);
					}
				}
			}
		}

		public void putProperty(String key, Object value) {
			properties.put(key, value);
		}

		public Object getProperty(String key) {
			return properties.get(key);
		}
	}

	private static synchronized ReentrantLock lockOf(String name) {
		ReentrantLock lock = LOCKS.get(name);
		if (lock == null) {
			lock = new ReentrantLock();
			LOCKS.put(name, lock);
		}
		return lock;
	}

	/** Waits for the lock of the name. */
	public static LockHandle getDistributedLock(String name) {
		ReentrantLock lock = lockOf(name);
		lock.lock();
		return new LockHandle(lock);
	}

	/** The lock of the name, waiting for it when wait is true; null when it is held and wait is false. */
	public static LockHandle getDistributedLock(String name, boolean wait) {
		ReentrantLock lock = lockOf(name);
		if (wait) {
			lock.lock();
		} else if (!lock.tryLock()) {
			return null;
		}
		return new LockHandle(lock);
	}

	/** The lock of the name, waiting at most the milliseconds; null when it stays held. */
	public static LockHandle getDistributedLock(String name, long timeoutMillis) throws InterruptedException {
		ReentrantLock lock = lockOf(name);
		return lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS) ? new LockHandle(lock) : null;
	}

	/** Releases the handle; null is ignored. */
	public static void release(LockHandle handle) {
		if (handle != null) {
			handle.release();
		}
	}

	private static final Map<String, LockHandle> HELD = new HashMap<String, LockHandle>();

	/** Waits for the lock of the name; while it is held, getCurretLockHandle gives its handle. */
	public static LockHandle getLock(String name) {
		ReentrantLock lock = lockOf(name);
		lock.lock();
		synchronized (ResourceLock.class) {
			LockHandle handle = HELD.get(name);
			if (handle == null) {
				handle = new LockHandle(lock);
				handle.name = name;
				HELD.put(name, handle);
			}
			return handle;
		}
	}

	/** The handle of the name's lock while someone holds it, else null. */
	public static synchronized LockHandle getCurretLockHandle(String name) {
		return HELD.get(name);
	}
}
