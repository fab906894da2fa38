package com.sap.smp.client.httpc.filters;

/**
 * The rest of the request filters.
 */
public interface IRequestFilterChain
{
	Object filter();
}
