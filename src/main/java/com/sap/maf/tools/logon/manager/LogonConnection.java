package com.sap.maf.tools.logon.manager;

import com.sap.maf.tools.logon.core.LogonCore.Channel;
import com.sap.maf.tools.logon.core.LogonCore.DVType;
import com.sap.maf.tools.logon.core.LogonCore.UserCreationPolicy;

/**
 * How the device talks to the server: the channel, the secure store's passcode type, the user
 * creation policy, and whether single sign-on (MCIM), Afaria and HTTPS are used.
 */
public class LogonConnection {

	private final Channel channel;
	private final DVType dvType;
	private final UserCreationPolicy userCreationPolicy;
	private final boolean mcim;
	private final boolean afaria;
	private final boolean https;

	public LogonConnection(Channel channel, DVType dvType, UserCreationPolicy userCreationPolicy, boolean mcim,
			boolean afaria, boolean https) {
		this.channel = channel;
		this.dvType = dvType;
		this.userCreationPolicy = userCreationPolicy;
		this.mcim = mcim;
		this.afaria = afaria;
		this.https = https;
	}

	/**
	 * The connection a logged-out context carries: the defaults of an unregistered device.
	 */
	public static LogonConnection getInstanceOnLogout() {
		return new LogonConnection(Channel.REST, DVType.defaulton, UserCreationPolicy.automatic, false, false, true);
	}

	public Channel getChannel() {
		return channel;
	}

	public DVType getDvType() {
		return dvType;
	}

	public UserCreationPolicy getUserCreationPolicy() {
		return userCreationPolicy;
	}

	public boolean isMcim() {
		return mcim;
	}

	public boolean isAfaria() {
		return afaria;
	}

	public boolean isHttps() {
		return https;
	}
}
