/*
 * Stand-in for the offline OData engine's native library "odataofflinejni".
 * common/OfflineStore loads it with System.loadLibrary; the engine itself is the plain Java
 * stand-in in stubs/main/java/com/sap/smp/client/odata/offline/lodata, so this library is empty.
 */
