package com.sap.smp.client.mobileplace.res;

/**
 * @exclude Utility class for making resources accessible for the Java code (similar for the res folder).
 */
public final class R {
    public static final class string {
        public static final int EMail = 2131296310;
        public static final int MobilePlace = 2131296311;
    }
}
