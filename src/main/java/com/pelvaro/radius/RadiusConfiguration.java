package com.pelvaro.radius;

import java.util.Arrays;
import java.util.Objects;

/**
 * The settings of one RadiusClient. equals and hashCode cover every value, so that a caller can
 * tell whether a newly built configuration changes anything.
 */
public class RadiusConfiguration
{
    // "host" or "host:port"; the port defaults to 1812.
    String[] servers = new String[0];
    String secret = "";
    boolean loadBalancingEnabled = false;

    // Milliseconds to wait for the first answer; each resend waits retryMultiplier times longer.
    long retryDelay = 1000;
    int retryMaximum = 3;
    float retryMultiplier = 1.0f;

    // Milliseconds; see RadiusClient.Server.
    long failureDuration = 0;
    long recoveryDelay = 0;

    public void setServers(String[] servers)
    {
        this.servers = servers;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void setLoadBalancingEnabled(boolean loadBalancingEnabled)
    {
        this.loadBalancingEnabled = loadBalancingEnabled;
    }

    public void setRetryDelay(long retryDelay)
    {
        this.retryDelay = retryDelay;
    }

    public void setRetryMaximum(int retryMaximum)
    {
        this.retryMaximum = retryMaximum;
    }

    public void setRetryMultiplier(float retryMultiplier)
    {
        this.retryMultiplier = retryMultiplier;
    }

    public void setBlackListParameters(long failureDuration, long recoveryDelay)
    {
        this.failureDuration = failureDuration;
        this.recoveryDelay = recoveryDelay;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof RadiusConfiguration))
            return false;
        RadiusConfiguration that = (RadiusConfiguration) other;
        return Arrays.equals(servers, that.servers) && Objects.equals(secret, that.secret)
                && loadBalancingEnabled == that.loadBalancingEnabled
                && retryDelay == that.retryDelay && retryMaximum == that.retryMaximum
                && retryMultiplier == that.retryMultiplier
                && failureDuration == that.failureDuration && recoveryDelay == that.recoveryDelay;
    }

    public int hashCode()
    {
        return Objects.hash(Arrays.hashCode(servers), secret, loadBalancingEnabled, retryDelay,
                retryMaximum, retryMultiplier, failureDuration, recoveryDelay);
    }
}
