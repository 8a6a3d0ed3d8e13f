package com.pelvaro.authenticators;

/**
 * Authenticate declares AuthenticatorInitializationException, so callers handle setup failure
 * apart from the returned result string.
 */
public interface ISafewordAuthenticator
{
    /**
     * Authenticates the given (user, pin, tokencode, challenge) parameters.
     * @param user the username to be used in authentication.
     * @param pin the PIN value for the authentication.
     * @param tokencode the token code value for the authentication.
     * @param challenge the challenge to be sent to the server.
     * @return the result of the authentication.
     */
    public String Authenticate(String user, String pin, String tokencode, String challenge) throws AuthenticatorInitializationException;
}
