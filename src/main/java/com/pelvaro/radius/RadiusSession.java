package com.pelvaro.radius;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

/**
 * One exchange with the RADIUS servers. After an Access-Challenge the session answers it: the
 * next request goes to the server that challenged, with the State it sent.
 */
public class RadiusSession
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RadiusClient client;
    private final int firstServer;
    private RadiusClient.Server challenger = null;
    private byte[] state = null;

    RadiusSession(RadiusClient client, int firstServer)
    {
        this.client = client;
        this.firstServer = firstServer;
    }

    /**
     * Sends the packet and returns the first valid answer, or null when no server answers.
     */
    public RadiusPacket send(RadiusPacket packet) throws IOException
    {
        RadiusConfiguration config = client.config;
        byte[] secret = config.secret.getBytes(StandardCharsets.UTF_8);
        byte[] authenticator = new byte[16];
        RANDOM.nextBytes(authenticator);
        if (state != null)
            packet.addAttribute((byte) 24, state);
        byte[] request = packet.encode(client.nextIdentifier(), authenticator, secret);

        List<RadiusClient.Server> servers = challenger != null ? List.of(challenger)
                : client.serversToAsk(firstServer);
        try (DatagramSocket socket = new DatagramSocket())
        {
            for (RadiusClient.Server server : servers)
            {
                RadiusPacket response = exchange(socket, server, request, secret, config);
                if (response != null)
                {
                    // 11 = Access-Challenge; 24 = State
                    challenger = response.getCode() == 11 ? server : null;
                    state = challenger != null ? response.getAttribute((byte) 24) : null;
                    return response;
                }
            }
        }
        return null;
    }

    // Sends the request to one server and resends it, unchanged, until it answers or the retries
    // run out.
    private RadiusPacket exchange(DatagramSocket socket, RadiusClient.Server server,
            byte[] request, byte[] secret, RadiusConfiguration config)
    {
        long sentAt = System.currentTimeMillis();
        try
        {
            InetAddress address = InetAddress.getByName(server.host);
            double wait = config.retryDelay;
            for (int tries = 0; tries <= config.retryMaximum; tries++, wait *= config.retryMultiplier)
            {
                socket.send(new DatagramPacket(request, request.length, address, server.port));
                RadiusPacket response = receive(socket, address, server.port, request, secret,
                        System.currentTimeMillis() + (long) wait);
                if (response != null)
                {
                    server.answered();
                    return response;
                }
            }
        }
        catch (IOException e)
        {
            // An unknown host or a failed send counts as silence, so the next server is asked.
        }
        server.unanswered(sentAt, config);
        return null;
    }

    // Waits until the deadline for a valid answer from the server asked, ignoring anything else.
    private static RadiusPacket receive(DatagramSocket socket, InetAddress address, int port,
            byte[] request, byte[] secret, long deadline) throws IOException
    {
        byte[] buffer = new byte[4096];
        for (long left; (left = deadline - System.currentTimeMillis()) > 0;)
        {
            socket.setSoTimeout((int) left);
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try
            {
                socket.receive(datagram);
            }
            catch (SocketTimeoutException e)
            {
                return null;
            }
            if (datagram.getAddress().equals(address) && datagram.getPort() == port)
            {
                RadiusPacket response = RadiusPacket.decode(buffer, datagram.getLength(),
                        request, secret);
                if (response != null)
                    return response;
            }
        }
        return null;
    }
}
