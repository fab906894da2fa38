package com.sap.mobile.lib.clientHubSLL;

public final class R
{
}
