/*
 * Checks RADIUS settings, turns them into a RadiusConfiguration, and keeps one RadiusClient built
 * from it; createAuthenticator gives that client to each new RADIUSAuthenticator. The static
 * createRadiusConfiguration overloads check their arguments in order and throw
 * AuthenticatorInitializationException carrying the message key of the first bad one. The short
 * form turns a timeout count into milliseconds and fills in fixed retry and recovery values. Every
 * configure and configureIfChanged method ends in updateConfig, which swaps client and config
 * under the object's lock. createAuthenticator fails until one of these calls has succeeded.
 */
package com.pelvaro.authenticators;

import com.pelvaro.radius.RadiusClient;
import com.pelvaro.radius.RadiusClientFactory;
import com.pelvaro.radius.RadiusConfiguration;

import java.util.ArrayList;
import java.util.List;

public class RADIUSAuthenticatorFactory
{
    // "Timeout 5" = 250ms (50ms * 5)
    private static final long TIMEOUT_MULTIPLIER_MILLIS = 50L;

    /**
     * Retry count passed by the short createRadiusConfiguration form; it falls inside the 0 to 100
     * range that the long form checks.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Retry multiplier passed by the short form; the long form accepts values from 1.0 to 100.
     */
    private static final float RETRY_MULTIPLIER = 1.5f;

    /**
     * Recovery delay in seconds for the short form; it is multiplied by 1000 later, giving 10000
     * ms.
     */
    private static final int BLACKLIST_DEFAULT_RECOVERY_DELAY_SECS = 10;

    // AuthenticatorInitializationException message keys.
    private static final String MSG_KEY_NO_RADIUS_SERVERS = "NoRadiusServers";

    private static final String MSG_KEY_NO_RADIUS_SECRET = "NoRadiusSecret";

    private static final String MSG_KEY_INVALID_RETRY_DELAY = "InvalidRetryDelay";

    private static final String MSG_KEY_INVALID_RETRY_MAXIMUM = "InvalidRetryMaximum";

    private static final String MSG_KEY_INVALID_RETRY_MULTIPLIER = "InvalidRetryMultiplier";

    private static final String MSG_KEY_INVALID_FAILURE_DURATION = "InvalidFailureDuration";

    private static final String MSG_KEY_INVALID_RECOVERY_DELAY = "InvalidRecoveryDelay";

    private static final String MSG_KEY_NO_USERNAME = "NoUsername";

    private static final String MSG_KEY_NO_CONFIGURATION = "NoConfiguration";
    
    /**
     * Null until a configure or configureIfChanged call succeeds; createAuthenticator refuses to
     * work while it is null.
     */
    private RadiusClient client = null;
    /**
     * The configuration the current client was built from; the IfChanged paths compare against it
     * with equals.
     */
    private RadiusConfiguration config = null;

    // will return valid config or throw.
    public static RadiusConfiguration createRadiusConfiguration(
    		List servers,
    		String secret,
    		boolean loadBalancingEnabled,
    		int timeout,
    		int failureDuration) throws AuthenticatorInitializationException
    {
    	// The timeout is scaled as a long, so timeout 4 gives a retryDelay of 200 ms and passes
    	// the check. Timeout 0 gives 0 ms and is rejected, as is any timeout above 1200, since
    	// 1201 * 50 = 60050.
    	return createRadiusConfiguration(
        		servers,
        		secret,
        		loadBalancingEnabled,
        		TIMEOUT_MULTIPLIER_MILLIS * timeout,
        		MAX_RETRIES, RETRY_MULTIPLIER,
        		failureDuration,
        		BLACKLIST_DEFAULT_RECOVERY_DELAY_SECS);
    }
             
    /**
     * Checks run in order and stop at the first failure, so only one message key is reported even
     * when several arguments are bad.
     */
    public static RadiusConfiguration createRadiusConfiguration(
    		List servers,
    		String secret,
    		boolean loadBalancingEnabled,
    		long retryDelay,
    		int retryMaximum,
    		float retryMultiplier,
    		int failureDuration,
    		int recoveryDelay) throws AuthenticatorInitializationException
    {
        // An empty list is rejected as well as null; the entries themselves are not checked here.
        if (servers == null || servers.size() < 1)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_NO_RADIUS_SERVERS);
        }

        if (secret == null)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_NO_RADIUS_SECRET);
        }

        // Both bounds are inclusive: 10 and 60000 pass, while 9 and 60001 fail.
        if (retryDelay < 10 || retryDelay > 60000) // 1/100 sec to 1 minute
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_INVALID_RETRY_DELAY);
        }

        // Zero retries is allowed.
        if (retryMaximum < 0 || retryMaximum > 100) // reasonable range
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_INVALID_RETRY_MAXIMUM);
        }

        // A multiplier of exactly 1.0 passes.
        if (retryMultiplier < 1.0f || retryMultiplier > 100) // useful range.
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_INVALID_RETRY_MULTIPLIER);
        }

        // Zero passes; only negative durations are refused.
        if (failureDuration < 0)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_INVALID_FAILURE_DURATION);
        }

        if (recoveryDelay < 0)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_INVALID_RECOVERY_DELAY);
        }

        // Get the default configuration, then modify it.
        RadiusConfiguration radConfig = RadiusClientFactory.getInstance().getDefaultConfiguration();

        radConfig.setLoadBalancingEnabled(loadBalancingEnabled);

        // convert the durations in seconds to milliseconds
        radConfig.setBlackListParameters(failureDuration * 1000,
                recoveryDelay * 1000);

        radConfig.setRetryDelay(retryDelay);
        radConfig.setRetryMaximum(retryMaximum);
        radConfig.setRetryMultiplier(retryMultiplier);

        // The list is copied into a String array; an element that is not a String makes toArray
        // throw ArrayStoreException.
        radConfig.setServers((String[]) new ArrayList(servers).toArray(new String[0]));
        radConfig.setSecret(secret);

        return radConfig;
    }

    // The internal method that performs the configuration.
    // this is separated from the public methods because checking
    // for change and thereby recreating the client should not be
    // presented externally as a property that can be depended
    // upon.
    private synchronized void updateConfig(RadiusConfiguration config, boolean onlyIfChanged)
    {
        // The first call always builds a client, because this.config starts null and equals(null)
        // is false; after that, an equal config keeps the existing client.
        if (onlyIfChanged && config.equals(this.config))
            return; // return early if no change and ifChanged
        else
        {
            // The client is built before either field is assigned, so if createClient throws, the
            // old client and config both stay in place.
            this.client = RadiusClientFactory.getInstance().createClient(config);
            this.config = config;
        }
    }

    // optional configuration means no change made if unchanged.
    public void configureIfChanged(RadiusConfiguration config) throws AuthenticatorInitializationException
    {
        // The caller's object goes straight through; unlike the List-based overloads, this path
        // runs no validation.
        updateConfig(config, true);
    }

    public void configure(RadiusConfiguration config) throws AuthenticatorInitializationException
    {
        // Always builds a new client, even when the configuration equals the current one.
        updateConfig(config, false);
    }

    // optional configuration means no change made if unchanged.
    public void configureIfChanged(
            List servers,
            String secret,
            boolean loadBalancingEnabled,
            int retryDelay,
            int retryMaximum,
            float retryMultiplier,
            int failureDuration,
            int recoveryDelay) throws AuthenticatorInitializationException
    {
        // The int retryDelay widens to long, so it is taken as milliseconds directly, not as 50 ms
        // timeout units.
        RadiusConfiguration radConfig = createRadiusConfiguration(servers, secret,
                    loadBalancingEnabled, retryDelay, retryMaximum, retryMultiplier,
                                failureDuration, recoveryDelay);
        updateConfig(radConfig, true);
    }

    // optional configuration means no change made if unchanged.
    public void configureIfChanged( List servers,
            final String secret,
            final boolean loadBalancingEnabled,
            final int timeout,
            final int failureDuration) throws AuthenticatorInitializationException
    {
        // Here the timeout is counted in 50 ms units, and the short static form converts it.
        RadiusConfiguration radConfig = createRadiusConfiguration(servers, secret,
                    loadBalancingEnabled, timeout, failureDuration);
        updateConfig(radConfig, true);
    }

    public void configure(List servers,
            String secret,
            boolean loadBalancingEnabled,
            int retryDelay,
            int retryMaximum,
            float retryMultiplier,
            int failureDuration,
            int recoveryDelay) throws AuthenticatorInitializationException
    {
        RadiusConfiguration radConfig = createRadiusConfiguration(servers, secret,
                    loadBalancingEnabled, retryDelay, retryMaximum, retryMultiplier,
                                failureDuration, recoveryDelay);
        // Rebuilds the client without comparing it to the current configuration.
        updateConfig(radConfig, false);
    }

    public void configure(List servers, String secret, boolean loadBalancingEnabled,
                int timeout, int failureDuration) throws AuthenticatorInitializationException
    {
        // Same conversion as the short configureIfChanged, for example timeout 5 becomes 250 ms.
        RadiusConfiguration radConfig = createRadiusConfiguration(servers, secret,
                    loadBalancingEnabled, timeout, failureDuration);
        updateConfig(radConfig, false);
    }
    
    /*
     * Creates a RADIUSAuthenticator for the given user name using the
     * configured RADIUS client.
     * 
     * @param username
     *            the user's logon name.
     * 
     * @return the authenticator; throws if the user name is missing or
     *         no configuration has been applied.
     */
    public RADIUSAuthenticator createAuthenticator(String username)
            throws AuthenticatorInitializationException
    {
        // The name is checked before the client, so a missing name is reported even when nothing
        // has been configured yet.
        if (username == null || username.length() < 1)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_NO_USERNAME);
        }

        if (this.client == null)
        {
            throw new AuthenticatorInitializationException(
                    MSG_KEY_NO_CONFIGURATION);
        }

        // Each authenticator keeps the client that was current when it was made; a later configure
        // does not affect authenticators already handed out.
        return new RADIUSAuthenticator(username, this.client);
    }
}
