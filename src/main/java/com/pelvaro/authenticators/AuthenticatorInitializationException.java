/*
 * A checked exception whose message is also a lookup key; getMessageKey returns the same string
 * given to the constructor.
 */
package com.pelvaro.authenticators;

public class AuthenticatorInitializationException extends Exception
{
    private String messageKey;
    
    public AuthenticatorInitializationException(String messageKey)
    {
        super(messageKey);
        
        this.messageKey = messageKey;
    }
    
    public String getMessageKey()
    {
        return this.messageKey;
    }
}
