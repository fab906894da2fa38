package com.sap.smp.client.httpc;

/**
 * Configures a conversation manager, for example with authentication filters.
 */
public interface IManagerConfigurator
{
	/**
	 * @param manager the manager to configure.
	 * @return the configured manager.
	 */
	HttpConversationManager configure(HttpConversationManager manager);
}
