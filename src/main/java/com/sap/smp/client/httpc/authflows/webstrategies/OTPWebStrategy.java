package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * Carries out a one-time-password web authentication.
 */
public interface OTPWebStrategy
{
}
