package com.sap.smp.client.odata.online;

public final class R {
}
