/*
 * Holds one JDO PersistenceManagerFactory for the "transactions-optional" configuration, created
 * once at class load and handed out by get.
 */
package com.cyroro.act;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

/**
 * Create singleTon of created Database instance
 */
public final class PMF {
	private static final PersistenceManagerFactory oPMF = JDOHelper
			.getPersistenceManagerFactory("transactions-optional");

	/**
	 * The private constructor blocks instances, so callers share the one static factory.
	 */
	private PMF() {
	}

	public static PersistenceManagerFactory get() {
		return  oPMF;
	}
}
