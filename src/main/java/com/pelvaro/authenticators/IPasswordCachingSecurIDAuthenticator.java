/*
 * Adds a keyed password store and lookup to the SecurID authenticator contract.
 */
package com.pelvaro.authenticators;

public interface IPasswordCachingSecurIDAuthenticator extends ISecurIDAuthenticator
{
    public String getPassword(String key);
    public void setPassword(String key, String password);
}
