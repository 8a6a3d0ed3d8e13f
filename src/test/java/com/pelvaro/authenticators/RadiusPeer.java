/*
 * Plays a RADIUS server for the tests: a daemon thread receives each datagram on a loopback
 * socket, records its bytes, and, when answering, replies with a packet signed by the peer's own
 * secret. Closing the socket makes receive throw, which ends the thread. Tests read requests to
 * count and compare what the client sent.
 */
package com.pelvaro.authenticators;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small RADIUS server on 127.0.0.1 for the tests. It accepts "right", challenges "token" with
 * State "s1", accepts "1234" only with that State and rejects the rest; a silent one never answers.
 */
class RadiusPeer implements AutoCloseable
{
    /**
     * Port 0 takes any free port, which address reports so each test can point the client at it.
     */
    final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    /**
     * Copy-on-write because the peer thread adds while the test thread reads.
     */
    final List<byte[]> requests = new CopyOnWriteArrayList<>();
    private final byte[] secret;

    RadiusPeer(String secret, boolean answering) throws Exception
    {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
        Thread thread = new Thread(() ->
        {
            try
            {
                while (true)
                {
                    DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(datagram);
                    byte[] request = Arrays.copyOf(datagram.getData(), datagram.getLength());
                    requests.add(request);
                    if (answering)
                    {
                        byte[] answer = answer(request);
                        socket.send(new DatagramPacket(answer, answer.length, datagram.getSocketAddress()));
                    }
                }
            }
            catch (Exception closed)
            {
                // The socket was closed: the test is over.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    String address()
    {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void close()
    {
        socket.close();
    }

    private byte[] answer(byte[] request) throws Exception
    {
        String password = "";
        String state = null;
        // Walks the attributes by each one's length byte, starting after the 20-byte header.
        for (int i = 20; i < request.length; i += request[i + 1])
        {
            byte[] value = Arrays.copyOfRange(request, i + 2, i + request[i + 1]);
            if (request[i] == 2)
            {
                // The tests' passwords fit in one 16-byte block.
                byte[] mask = md5(secret, Arrays.copyOfRange(request, 4, 20));
                // Undoes the hiding of the first block by XOR with MD5(secret + Request
                // Authenticator), then strips the NUL padding from the text.
                for (int j = 0; j < 16; j++)
                    value[j] ^= mask[j];
                password = new String(value, StandardCharsets.UTF_8).replace("\0", "");
            }
            else if (request[i] == 24)
                state = new String(value, StandardCharsets.UTF_8);
        }
        // The challenge carries a Reply-Message of 12 bytes (type, length, ten letters) and a
        // State of 4 bytes holding s1.
        if (password.equals("token"))
            return response(request, 11, new byte[] { 18, 12, 'E', 'n', 't', 'e', 'r', ' ', 'c', 'o', 'd', 'e', 24, 4, 's', '1' });
        boolean accepted = password.equals("right") || password.equals("1234") && "s1".equals(state);
        return response(request, accepted ? 2 : 3, new byte[0]);
    }

    private byte[] response(byte[] request, int code, byte[] attributes) throws Exception
    {
        byte[] answer = new byte[20 + attributes.length];
        answer[0] = (byte) code;
        answer[1] = request[1];
        // Only the low length byte is set; every answer here is at most 36 bytes.
        answer[3] = (byte) answer.length;
        System.arraycopy(attributes, 0, answer, 20, attributes.length);
        // The Request Authenticator sits in the authenticator field while the whole packet plus
        // secret is hashed, and the digest then overwrites it, giving the Response Authenticator
        // that decode checks.
        System.arraycopy(request, 4, answer, 4, 16);
        System.arraycopy(md5(answer, secret), 0, answer, 4, 16);
        return answer;
    }

    private static byte[] md5(byte[]... parts) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        for (byte[] part : parts)
            digest.update(part);
        return digest.digest();
    }
}
