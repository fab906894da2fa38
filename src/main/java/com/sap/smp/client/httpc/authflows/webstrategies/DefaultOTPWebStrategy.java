package com.sap.smp.client.httpc.authflows.webstrategies;

/**
 * The OTP strategy used when no registered resolver answers.
 */
public enum DefaultOTPWebStrategy implements OTPWebStrategy
{
	inst
}
