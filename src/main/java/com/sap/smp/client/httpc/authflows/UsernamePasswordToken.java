/*
 * Holds an immutable user name and password, which the Basic filters join as user:password for the
 * Authorization header.
 */
package com.sap.smp.client.httpc.authflows;

/**
 * A user name and password for Basic authentication.
 */
public class UsernamePasswordToken
{
	private final String username;
	private final String password;

	public UsernamePasswordToken(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
}
