package com.sap.smp.client.usage;

// Empty resource class; it declares no fields.
public final class R {

}
