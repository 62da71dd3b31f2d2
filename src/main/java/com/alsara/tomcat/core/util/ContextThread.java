/*
 * A Thread carrying a private name-to-object map that only the thread itself may use. Every
 * accessor first checks that the calling thread's name equals this thread's name and throws
 * IllegalAccessException otherwise. The shared AtomicLong numbers each instance, giving names such
 * as "Context Thread 0" and "Context Thread 1". The plain HashMap relies on that single-thread
 * access.
 */
package com.alsara.tomcat.core.util;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ContextThread extends Thread {
	private static final AtomicLong id = new AtomicLong();
	private final HashMap<String, Object> context = new HashMap<String, Object>();
	
	public ContextThread(Runnable r) {
		super(r);
		setName("Context Thread " + id.getAndIncrement());
	}
	
	public void addContext(String name, Object obj) throws IllegalAccessException {
		validate();
		context.put(name, obj);
	}
	
	public boolean containsContext(String name) throws IllegalAccessException {
		validate();
		return context.containsKey(name);
	}

	public Object getContext(String name) throws IllegalAccessException {
		validate();
		return context.get(name);
	}

	public void removeContext(String name) throws IllegalAccessException {
		validate();
		context.remove(name);
	}
	
	private void validate() throws IllegalAccessException {
		// The check compares names, not thread identity. Calling setName on either thread
		// therefore changes which thread passes.
		if (!Thread.currentThread().getName().equals(getName())) {
			throw new IllegalAccessException("Can't access it from other threads");
		}
	}
}
