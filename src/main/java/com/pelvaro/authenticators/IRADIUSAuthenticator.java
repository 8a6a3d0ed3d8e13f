package com.pelvaro.authenticators;

/**
 * The result is a status string or, in RADIUSAuthenticator, a challenge message.
 */
public interface IRADIUSAuthenticator
{
    /*
     * Authenticates the user with the supplied password.
     * 
     * @param password
     *            the password to send to the RADIUS server.
     * 
     * @return the status string on completion of authentication.
     */
    public String authenticate(String password);
}
