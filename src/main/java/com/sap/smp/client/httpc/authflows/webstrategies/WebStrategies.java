package com.sap.smp.client.httpc.authflows.webstrategies;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages all the web-clients (OTP, SAML2, and OAuth2) tactics resolution.<p>
 * This is the implementation class of this singleton, which is not intended to be used explicitly. Do not use it directly,
 * use instead {@link WebStrategies#inst} instance of this class.
 */
public enum WebStrategies implements SAML2WebStrategyResolver, OTPWebStrategyResolver, OAuth2WebStrategyResolver
{
	/**
	 * The singleton instance of this class.
	 */
	inst;
	
	// Synchronize access to the delegates list.
	private final ReadWriteLock rwlSaml2 = new ReentrantReadWriteLock();
	// Strategy resolvers for custom SAML2 authentication strategy.
	private final List<SAML2WebStrategyResolver> saml2Resolvers = new LinkedList<SAML2WebStrategyResolver>();
	// Synchronize access to the delegates list.
	private final ReadWriteLock rwlOAuth2 = new ReentrantReadWriteLock();
	// Strategy resolvers for custom OAuth2 authentication strategy.
	private final List<OAuth2WebStrategyResolver> oauth2Resolvers = new LinkedList<OAuth2WebStrategyResolver>();
	// Synchronize access to the delegates list.
	private final ReadWriteLock rwlOtp = new ReentrantReadWriteLock();
	// Strategy resolvers for custom OTP authentication strategy.
	private final List<OTPWebStrategyResolver> otpResolvers = new LinkedList<OTPWebStrategyResolver>();
	
	/**
	 * Registers the given SAML2 strategies resolver 
	 *  in order to be able to resolve arbitrary SAML2 authentication requests. This method supports arbitrary number of resolvers,
	 * and also supports any kind of "intercept" of some of the SAML2 authentication requests by <I>any</I> of the resolvers. In other
	 * words, SAML2 authentication request will be delegated to each registered resolver in the order of registration, until one of
	 * the strategy resolvers takes action and indeed resolves the request.<p> 
	 * Registering the <code>WebStrategies.inst</code> instance of <code>WebStrategies</code> singleton class with itself
	 * is rejected, as it would cause cyclic calls of SAML2 strategies. For a legitimate and
	 * straightforward way to invoke the default resolved for the request somewhere in the resolvers chain, use
	 * {@link DefaultSAML2WebStrategy#inst}.
	 * @param resolver the strategy resolver to specialize the SAML2 auth strategies behavior and add support for proprietary
	 *  third party web-services.
	 * @throws IllegalArgumentException if the resolver is this singleton itself.
	 */
	public void registerResolver(SAML2WebStrategyResolver resolver)
	{
		// Only this singleton itself is rejected, compared by identity: resolve() iterates its own
		// list, so registering it would recurse without end. Any other resolver is appended, even
		// one already in the list.
		if(resolver == this)
			throw new IllegalArgumentException("The WebStrategies singleton cannot be registered with itself.");
		
		// The write lock excludes a concurrent resolve() that is iterating the same LinkedList;
		// changing the list under an iterator would fail it.
		rwlSaml2.writeLock().lock();
		try
		{
			saml2Resolvers.add(resolver);
		} finally
		{
			rwlSaml2.writeLock().unlock();
		}
	}
	
	/**
	 * Registers the given OAuth2 strategies resolver 
	 *  in order to be able to resolve arbitrary OAuth2 authentication requests. This method supports arbitrary number of resolvers,
	 * and also supports any kind of "intercept" of some of the OAuth2 authentication requests by <I>any</I> of the resolvers. In other
	 * words, OAuth2 authentication request will be delegated to each registered resolver in the order of registration, until one of
	 * the strategy resolvers takes action and indeed resolves the request.<p> 
	 * Registering the <code>WebStrategies.inst</code> instance of <code>WebStrategies</code> singleton class with itself
	 * is rejected, as it would cause cyclic calls of OAuth2 strategies. For a legitimate and
	 * straightforward way to invoke the default resolved for the request somewhere in the resolvers chain, use
	 * {@link DefaultOAuth2WebStrategy#inst}.
	 * @param resolver the strategy resolver to specialize the OAuth2 auth strategies behavior and add support for proprietary
	 *  third party web-services.
	 * @throws IllegalArgumentException if the resolver is this singleton itself.
	 */
	public void registerResolver(OAuth2WebStrategyResolver resolver)
	{
		if(resolver == this)
			throw new IllegalArgumentException("The WebStrategies singleton cannot be registered with itself.");
	
		rwlOAuth2.writeLock().lock();
		try
		{
			oauth2Resolvers.add(resolver);
		} finally
		{
			rwlOAuth2.writeLock().unlock();
		}
	}
	
	/**
	 * Registers the given OTP strategies resolver 
	 *  in order to be able to resolve arbitrary OTP authentication requests. This method supports arbitrary number of resolvers,
	 * and also supports any kind of "intercept" of some of the OTP authentication requests by <I>any</I> of the resolvers. In other
	 * words, OTP authentication request will be delegated to each registered resolver in the order of registration, until one of
	 * the strategy resolvers takes action and indeed resolves the request.<p> 
	 * Registering the <code>WebStrategies.inst</code> instance of <code>WebStrategies</code> singleton class with itself
	 * is rejected, as it would cause cyclic calls of OTP strategies. For a legitimate and
	 * straightforward way to invoke the default resolved for the request somewhere in the resolvers chain, use
	 * {@link DefaultOTPWebStrategy#inst}.
	 * 
	 * @param resolver the strategy resolver to specialize the OTP auth strategies behavior and add support for proprietary
	 *  third party web-services.
	 * @throws IllegalArgumentException if the resolver is this singleton itself.
	 */
	public void registerResolver(OTPWebStrategyResolver resolver)
	{
		if(resolver == this)
			throw new IllegalArgumentException("The WebStrategies singleton cannot be registered with itself.");
	
		rwlOtp.writeLock().lock();
		try
		{
			otpResolvers.add(resolver);
		} finally
		{
			rwlOtp.writeLock().unlock();
		}
	}
	
	/**
	 * Removes the given resolver from the known resolvers list, regardless of the type of the passed
	 * resolver object (can be one of {@link SAML2WebStrategyResolver}, {@link OAuth2WebStrategyResolver},
	 * or {@link OTPWebStrategyResolver}), while ignoring objects of any other type.
	 * @param resolver the resolver to remove from the list of known ones, based on the resolver's type.
	 */
	public void removeResolver(Object resolver)
	{
		// The types are checked in the order SAML2, OTP, OAuth2, and only the first matching list
		// is changed, even if the object implements more than one resolver interface.
		ReadWriteLock rwl = null;
		List<?> list = null;
		
		if(resolver instanceof SAML2WebStrategyResolver)
		{
			rwl = rwlSaml2;
			list = saml2Resolvers;
		} else if(resolver instanceof OTPWebStrategyResolver)
		{
			rwl = rwlOtp;
			list = otpResolvers;
		} else if(resolver instanceof OAuth2WebStrategyResolver)
		{
			rwl = rwlOAuth2;
			list = oauth2Resolvers;
		}
		
		// For any other type both stay null, so the call does nothing.
		if(rwl != null && list != null)
		{
			rwl.writeLock().lock();
			try
			{
				// Removes only the first equal entry, so a resolver registered twice stays in the
				// list once after one call.
				list.remove(resolver);
			} finally
			{
				rwl.writeLock().unlock();
			}
		}
	}
	
	/**
	 * {@link SAML2WebStrategyResolver#resolve(String, String)} delegate.
	 */
	@Override
	final public SAML2WebStrategy resolve(String finishEndpoint, String finishEndpointParam)
	{
		SAML2WebStrategy ret = null;
		
		// Several resolves may run at once under the read lock. Resolvers are called while it is
		// held, so a resolver must not register or remove a SAML2 resolver from inside resolve():
		// the read lock cannot be upgraded to the write lock, and that call would block forever.
		rwlSaml2.readLock().lock();
		// The label is on the try block; the break leaves the loop, and the finally block still
		// releases the lock.
		saml2ResolversLoop:
		try
		{
			for(SAML2WebStrategyResolver resolver : saml2Resolvers)
			{
				// The first non-null answer wins; resolvers after it are not asked.
				ret = resolver.resolve(finishEndpoint, finishEndpointParam);
				if(ret != null)
					break saml2ResolversLoop;
			}
		} finally
		{
			rwlSaml2.readLock().unlock();
		}
		
		// if no registered resolver answers, the default strategy gets applied
		if(ret == null)
			ret = DefaultSAML2WebStrategy.inst;
		
		// Never null: the default strategy covers an empty list and a list where no resolver
		// answers.
		return ret;
	}

	/**
	 * {@link OTPWebStrategyResolver#resolve(String, String, String)} delegate.
	 */
	@Override
	final public OTPWebStrategy resolve(String finishEndpoint, String finishEndpointParam, String redirectToOriginalURLParam)
	{	
		OTPWebStrategy ret = null;

		// Same locking rules as the SAML2 resolve(): a resolver must not register or remove OTP
		// resolvers from here.
		rwlOtp.readLock().lock();
		otpResolversLoop:
		try
		{
			for(OTPWebStrategyResolver resolver : otpResolvers)
			{
				ret = resolver.resolve(finishEndpoint, finishEndpointParam, redirectToOriginalURLParam);
				if(ret != null)
					break otpResolversLoop;
			}
		} finally
		{
			rwlOtp.readLock().unlock();
		}

		// if no registered resolver answers, the default strategy gets applied
		if(ret == null)
			ret = DefaultOTPWebStrategy.inst;

		return ret;
	}
	
	/**
	 * {@link OAuth2WebStrategyResolver#resolve(String)} delegate.
	 */
	@Override
	final public OAuth2WebStrategy resolve(String authorizationEndpointUrl)
	{
		OAuth2WebStrategy ret = null;

		// Same locking rules as the SAML2 resolve(): a resolver must not register or remove OAuth2
		// resolvers from here.
		rwlOAuth2.readLock().lock();
		oauth2ResolversLoop:
		try
		{
			for(OAuth2WebStrategyResolver resolver : oauth2Resolvers)
			{
				ret = resolver.resolve(authorizationEndpointUrl);
				if(ret != null)
					break oauth2ResolversLoop;
			}
		} finally
		{
			rwlOAuth2.readLock().unlock();
		}

		// if no registered resolver answers, the default strategy gets applied
		if(ret == null)
			ret = DefaultOAuth2WebStrategy.inst;

		return ret;
	}
}
