/*
 * Declares SecurID-style authentication with PIN change, next-tokencode and system-PIN steps, plus
 * Dispose; RET_SUCCESS and RET_FAILED name two outcome strings.
 */
package com.pelvaro.authenticators;

public interface ISecurIDAuthenticator
{
    public static final String RET_SUCCESS = "SUCCESS";
    public static final String RET_FAILED = "FAILED";

    public String Authenticate(String userName, String input)
            throws AuthenticatorInitializationException;

    public String ChangePIN(String PIN);

    public String NextTokencode(String input);

    public String GetSystemPIN();

    public void Dispose();
}
