package com.sap.smp.client.odata.online;

/**
 * Tells whether the elapsed time meter is on the class path, so that timing calls are made only
 * when it can take them. The answer is looked up once.
 */
final class ETMChecker {

	private static Boolean present;

	private ETMChecker() {
	}

	static synchronized boolean isETMPresent() {
		if (present == null) {
			try {
				Class.forName("com.sap.smp.client.etm.ElapsedTimeMeter");
				present = Boolean.TRUE;
			} catch (ClassNotFoundException e) {
				present = Boolean.FALSE;
			}
		}
		return present.booleanValue();
	}
}
