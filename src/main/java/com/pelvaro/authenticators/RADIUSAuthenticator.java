package com.pelvaro.authenticators;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusPacket;
import com.pelvaro.radius.RadiusSession;

import java.io.IOException;

/**
 * One instance per user. The session survives only while the server answers with Access-Challenge;
 * every other exit clears it.
 */
public class RADIUSAuthenticator implements IRADIUSAuthenticator
{
    public static String RET_SUCCESS = "SUCCESS";
    public static String RET_FAILED = "FAILED";
    public static String RET_INVALID = "INVALID";

    private String username = null;
    private RadiusClient client = null;

    // Kept across calls while the server keeps challenging.
    private RadiusSession session = null;

    /*
     * Initializes the object. Instantiation is via
     * RADIUSAuthenticatorFactory.
     * 
     * @param username User's logon name.
     * 
     * @param client RADIUS client used to create sessions and packets.
     */
    protected RADIUSAuthenticator(String username, RadiusClient client)
    {
        this.username = username;
        this.client = client;
        session = null;
    }

    /*
     * Authenticates the user against the RADIUS server.
     * 
     * @param password USER-PASSWORD attribute value.
     * 
     * @return RET_SUCCESS, RET_INVALID, RET_FAILED or the challenge reply
     * message on completion of authentication.
     */
    public String authenticate(String password)
    {
        // Sanity check: Client can't authenticate without these!
        if (client == null)
        {
            session = null;
            return RET_FAILED;
        }

        // Missing input returns RET_INVALID rather than RET_FAILED and drops any pending challenge
        // session.
        if (username == null || username.length() < 1 || password == null
                || password.length() < 1)
        {
            session = null;
            return RET_INVALID;
        }

        // Reusing the challenge session makes the next password continue the same exchange;
        // otherwise a fresh session starts.
        if (session == null)
            session = client.createSession();
        // 1 = Access-Request
        RadiusPacket packet = client.createPacket((byte) 1);
        packet
                .setUserName(username);
        packet.setUserPassword(password);

        RadiusPacket response = null;
        try {
            // An IOException takes the same path as a null response: the session is dropped and
            // RET_FAILED is returned.
            response = session.send(packet);
        }
        catch (IOException e)
        {
            response = null;
        }

        if (response == null)
        {
            session = null;
            return RET_FAILED;
        }
        
        if (response.getCode() == 2)
        {
            // Access-Accept: User was validated by Radius server
            session = null;
            return RET_SUCCESS;
        } else if (response.getCode() == 3)
        {
            // Access-Reject: User was NOT validated by Radius server
            session = null;
            return RET_INVALID;
        } else if (response.getCode() == 11)
        {
            // Access challenged by Radius Server: Get Reply Message (attribute 18)
            String ret = response.getStringAttribute((byte) 18);
            if (ret == null)
            {
                // FAILURE!
                session = null;
                return RET_FAILED;
            }
            // The session is kept, so the next authenticate call sends its password within this
            // challenge exchange.
            return ret;
        } else
        {
            // FAILURE!
            session = null;
            return RET_FAILED;
        }
    }
}
