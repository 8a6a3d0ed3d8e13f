/*
 * Checks that the RADIUS authenticator factory refuses each bad setting with its own message key,
 * and that configureIfChanged builds a new client only when some setting differs. The second test
 * reads the factory's private client field by reflection and compares instances, which can tell
 * every setting apart because RadiusConfiguration.equals covers every value.
 */
package com.pelvaro.authenticators;

import static com.pelvaro.authenticators.RADIUSAuthenticatorFactory.createRadiusConfiguration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvaro.radius.RadiusConfiguration;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RADIUSAuthenticatorFactoryTest
{
    private static final List SERVERS = List.of("127.0.0.1");

    /**
     * Runs the call, fails the test unless it throws AuthenticatorInitializationException, and
     * hands back that exception's message key for comparison.
     */
    private static String key(Executable call)
    {
        return assertThrows(AuthenticatorInitializationException.class, call).getMessageKey();
    }

    @Test
    void reportsEachBadSettingByItsKey()
    {
        RADIUSAuthenticatorFactory factory = new RADIUSAuthenticatorFactory();
        // An empty user name is reported even before any configure call, so the user name is
        // checked ahead of the configuration.
        assertEquals("NoUsername", key(() -> factory.createAuthenticator("")));
        assertEquals("NoConfiguration", key(() -> factory.createAuthenticator("alice")));
        assertEquals("NoRadiusServers", key(() -> factory.configure(List.of(), "s", false, 5, 0)));
        assertEquals("NoRadiusSecret", key(() -> factory.configure(SERVERS, null, false, 5, 0)));
        // In the five-value form the fourth value is the retry delay, so 0 is refused; the fifth
        // is the failure duration, refused below when negative.
        assertEquals("InvalidRetryDelay", key(() -> factory.configure(SERVERS, "s", false, 0, 0)));
        // The eight-value form adds retry maximum and multiplier: 101 resends and a multiplier of
        // 0.5 are refused, while 5 and 1.5 are accepted elsewhere in this file.
        assertEquals("InvalidRetryMaximum", key(() -> factory.configure(SERVERS, "s", false, 100, 101, 1.5f, 0, 10)));
        assertEquals("InvalidRetryMultiplier", key(() -> factory.configure(SERVERS, "s", false, 100, 5, 0.5f, 0, 10)));
        assertEquals("InvalidFailureDuration", key(() -> factory.configure(SERVERS, "s", false, 5, -1)));
        assertEquals("InvalidRecoveryDelay", key(() -> factory.configure(SERVERS, "s", false, 100, 5, 1.5f, 0, -1)));
    }

    @Test
    void configureIfChangedReplacesTheClientOnlyWhenASettingChanged() throws Exception
    {
        Field client = RADIUSAuthenticatorFactory.class.getDeclaredField("client");
        client.setAccessible(true);
        RADIUSAuthenticatorFactory factory = new RADIUSAuthenticatorFactory();
        factory.configure(SERVERS, "s", false, 100, 5, 1.5f, 0, 10);
        Object current = client.get(factory);
        // The same eight values again must leave the very same client instance in place.
        factory.configureIfChanged(SERVERS, "s", false, 100, 5, 1.5f, 0, 10);
        assertSame(current, client.get(factory));

        // Each differs from the one before in one setting.
        List other = List.of("127.0.0.2");
        RadiusConfiguration[] changes = {
            createRadiusConfiguration(other, "s", false, 100, 5, 1.5f, 0, 10),
            createRadiusConfiguration(other, "t", false, 100, 5, 1.5f, 0, 10),
            createRadiusConfiguration(other, "t", true, 100, 5, 1.5f, 0, 10),
            createRadiusConfiguration(other, "t", true, 200, 5, 1.5f, 0, 10),
            createRadiusConfiguration(other, "t", true, 200, 6, 1.5f, 0, 10),
            createRadiusConfiguration(other, "t", true, 200, 6, 2f, 0, 10),
            createRadiusConfiguration(other, "t", true, 200, 6, 2f, 1, 10),
            createRadiusConfiguration(other, "t", true, 200, 6, 2f, 1, 11) };
        for (RadiusConfiguration change : changes)
        {
            factory.configureIfChanged(change);
            // The first argument is evaluated before the assignment, so each round compares the
            // previous client with the new one and leaves current ready for the next change.
            assertNotSame(current, current = client.get(factory));
        }
    }
}
