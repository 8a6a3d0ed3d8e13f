/*
 * Stores and reads a password by session id; either call may throw
 * AuthenticatorInitializationException.
 */
package com.pelvaro.authenticators;

public interface PasswordCache
{
    public void setPassword(String sessionId, String password) throws AuthenticatorInitializationException;
    public String getPassword(String sessionId) throws AuthenticatorInitializationException;
}
