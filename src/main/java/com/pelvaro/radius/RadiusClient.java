package com.pelvaro.radius;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Talks RADIUS (RFC 2865) over UDP to the configured servers. One client serves many
 * authenticators on any thread, so its shared state is atomic or synchronized.
 */
public class RadiusClient
{
    final RadiusConfiguration config;
    private final Server[] servers;
    private final AtomicInteger identifier = new AtomicInteger();
    private final AtomicInteger turn = new AtomicInteger();

    RadiusClient(RadiusConfiguration config)
    {
        this.config = config;
        servers = new Server[config.servers.length];
        for (int i = 0; i < servers.length; i++)
            servers[i] = new Server(config.servers[i]);
    }

    public RadiusSession createSession()
    {
        // With load balancing each new session starts on the next server in turn.
        int first = config.loadBalancingEnabled
                ? Math.floorMod(turn.getAndIncrement(), servers.length) : 0;
        return new RadiusSession(this, first);
    }

    public RadiusPacket createPacket(byte code)
    {
        return new RadiusPacket(code);
    }

    int nextIdentifier()
    {
        return identifier.getAndIncrement() & 0xFF;
    }

    // The servers to ask, in order from the given one, leaving out those that are blacklisted.
    List<Server> serversToAsk(int first)
    {
        long now = System.currentTimeMillis();
        List<Server> order = new ArrayList<>();
        for (int i = 0; i < servers.length; i++)
        {
            Server server = servers[(first + i) % servers.length];
            if (!server.isBlacklisted(now))
                order.add(server);
        }
        // When every server is blacklisted, asking them in list order beats failing unsent.
        return order.isEmpty() ? Arrays.asList(servers) : order;
    }

    static class Server
    {
        final String host;
        final int port;

        // When the first request still unanswered was sent; 0 while the server answers.
        private long failingSince = 0;
        private long blacklistedUntil = 0;

        Server(String address)
        {
            int colon = address.lastIndexOf(':');
            host = colon < 0 ? address : address.substring(0, colon);
            port = colon < 0 ? 1812 : Integer.parseInt(address.substring(colon + 1));
        }

        synchronized boolean isBlacklisted(long now)
        {
            return now < blacklistedUntil;
        }

        synchronized void answered()
        {
            failingSince = 0;
            blacklistedUntil = 0;
        }

        // A server unanswering for the failure duration is skipped for the recovery delay.
        synchronized void unanswered(long sentAt, RadiusConfiguration config)
        {
            long now = System.currentTimeMillis();
            if (failingSince == 0)
                failingSince = sentAt;
            if (now - failingSince >= config.failureDuration)
                blacklistedUntil = now + config.recoveryDelay;
        }
    }
}
