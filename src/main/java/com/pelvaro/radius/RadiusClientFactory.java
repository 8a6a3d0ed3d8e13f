package com.pelvaro.radius;

/**
 * The one shared source of RADIUS clients and of the configurations they are built from.
 */
public class RadiusClientFactory
{
    private static final RadiusClientFactory INSTANCE = new RadiusClientFactory();

    public static RadiusClientFactory getInstance()
    {
        return INSTANCE;
    }

    // A new configuration on each call, so that callers may change it freely.
    public RadiusConfiguration getDefaultConfiguration()
    {
        return new RadiusConfiguration();
    }

    public RadiusClient createClient(RadiusConfiguration config)
    {
        return new RadiusClient(config);
    }
}
