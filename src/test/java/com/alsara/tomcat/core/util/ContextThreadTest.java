/*
 * Checks ContextThread's per-thread context and XmlTools' per-thread parser. inContextThread runs
 * a Callable on a new ContextThread, joins it, and returns either the result or the exception
 * thrown, so a failure inside the thread surfaces as a mismatched value.
 */
package com.alsara.tomcat.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ContextThreadTest {

	@Test
	public void contextIsOpenOnlyToItsOwnThread() throws Exception {
		// "true v false" is containsContext, then getContext, then containsContext after removal.
		assertEquals("true v false", inContextThread(() -> {
			ContextThread self = (ContextThread) Thread.currentThread();
			self.addContext("k", "v");
			String seen = self.containsContext("k") + " " + self.getContext("k");
			self.removeContext("k");
			return seen + " " + self.containsContext("k");
		}));
		try {
			// The call comes from the test thread, not from the unstarted thread, so access must
			// be refused.
			new ContextThread(() -> {}).addContext("k", "v");
			fail("another thread reached the context");
		} catch (IllegalAccessException expected) {
		}
	}

	@Test
	public void saxBuilderIsKeptPerContextThread() throws Exception {
		assertEquals(true, inContextThread(() -> XmlTools.getSAXBuilder() == XmlTools.getSAXBuilder()));
		// Outside a ContextThread, each call is expected to build a fresh SAXBuilder.
		assertNotSame(XmlTools.getSAXBuilder(), XmlTools.getSAXBuilder());
	}

	private static Object inContextThread(Callable<Object> job) throws InterruptedException {
		// A one-element array lets the lambda hand back a result; join makes its write visible
		// here.
		Object[] result = new Object[1];
		ContextThread thread = new ContextThread(() -> {
			try {
				result[0] = job.call();
			} catch (Exception e) {
				result[0] = e;
			}
		});
		thread.start();
		thread.join();
		return result[0];
	}
}
