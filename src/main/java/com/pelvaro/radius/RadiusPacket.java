package com.pelvaro.radius;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A RADIUS packet (RFC 2865, section 3). The password is kept apart and hidden only when the
 * packet is encoded, since hiding needs the secret and the Request Authenticator.
 */
public class RadiusPacket
{
    private final byte code;

    // Each attribute as it goes on the wire: type, length, value.
    private final List<byte[]> attributes = new ArrayList<>();
    private String password = null;

    RadiusPacket(byte code)
    {
        this.code = code;
    }

    public byte getCode()
    {
        return code;
    }

    public void setUserName(String userName)
    {
        addAttribute((byte) 1, userName.getBytes(StandardCharsets.UTF_8));
    }

    public void setUserPassword(String password)
    {
        this.password = password;
    }

    // The first attribute of the type as text, or null when the packet has none.
    public String getStringAttribute(byte type)
    {
        byte[] value = getAttribute(type);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    byte[] getAttribute(byte type)
    {
        for (byte[] attribute : attributes)
            if (attribute[0] == type)
                return Arrays.copyOfRange(attribute, 2, attribute.length);
        return null;
    }

    void addAttribute(byte type, byte[] value)
    {
        attributes.add(attribute(type, value));
    }

    private static byte[] attribute(byte type, byte[] value)
    {
        byte[] attribute = new byte[value.length + 2];
        attribute[0] = type;
        attribute[1] = (byte) attribute.length;
        System.arraycopy(value, 0, attribute, 2, value.length);
        return attribute;
    }

    byte[] encode(int identifier, byte[] authenticator, byte[] secret)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(identifier);
        out.writeBytes(new byte[2]); // length, filled in below
        out.writeBytes(authenticator);
        for (byte[] attribute : attributes)
            out.writeBytes(attribute);
        // 2 = User-Password
        if (password != null)
            out.writeBytes(attribute((byte) 2,
                    hide(password.getBytes(StandardCharsets.UTF_8), authenticator, secret)));
        byte[] data = out.toByteArray();
        data[2] = (byte) (data.length >> 8);
        data[3] = (byte) data.length;
        return data;
    }

    // RFC 2865, section 5.2: the password, padded to 16-byte blocks, each XORed with
    // MD5(secret + the previous hidden block), the first with MD5(secret + Request Authenticator).
    private static byte[] hide(byte[] password, byte[] authenticator, byte[] secret)
    {
        byte[] hidden = Arrays.copyOf(password, Math.max(1, (password.length + 15) / 16) * 16);
        byte[] previous = authenticator;
        for (int i = 0; i < hidden.length; i += 16)
        {
            byte[] mask = md5(secret, previous);
            for (int j = 0; j < 16; j++)
                hidden[i + j] ^= mask[j];
            previous = Arrays.copyOfRange(hidden, i, i + 16);
        }
        return hidden;
    }

    // The answer to the request, or null when it is malformed, answers another request or its
    // Response Authenticator does not check against the secret.
    static RadiusPacket decode(byte[] data, int received, byte[] request, byte[] secret)
    {
        int length = received < 20 ? 0 : (data[2] & 0xFF) << 8 | data[3] & 0xFF;
        if (length < 20 || length > received || data[1] != request[1])
            return null;
        // MD5(Code + Identifier + Length + Request Authenticator + Attributes + Secret)
        byte[] expected = md5(Arrays.copyOfRange(data, 0, 4), Arrays.copyOfRange(request, 4, 20),
                Arrays.copyOfRange(data, 20, length), secret);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 4, 20)))
            return null;

        RadiusPacket packet = new RadiusPacket(data[0]);
        for (int i = 20; i < length;)
        {
            int size = i + 1 < length ? data[i + 1] & 0xFF : 0;
            if (size < 2 || i + size > length)
                return null;
            packet.attributes.add(Arrays.copyOfRange(data, i, i + size));
            i += size;
        }
        return packet;
    }

    private static byte[] md5(byte[]... parts)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : parts)
                digest.update(part);
            return digest.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
