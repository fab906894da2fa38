package com.sap.smp.client.mobileplace;

/**
 * Acts on each kind of {@link AuthConfig}.
 */
public interface IConfigurationVisitor<T>
{
	T visit(OAuth2Config config);

	T visit(Saml2Config config);

	T visit(GenericConfig config);
}
