/*
 * Runs the authenticator end to end against RadiusPeer servers on loopback: accept, reject and
 * challenge answers, an answer signed with another secret, resends with growing waits, load
 * balancing across sessions, and failover with blacklisting. The shared factory helper gives a 100
 * ms first wait, one resend and failure duration 0, so a server silent through both sends is
 * blacklisted at once.
 */
package com.pelvaro.authenticators;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RADIUSAuthenticatorTest
{
    // Waits of 100 ms with one resend keep the tests quick; loopback answers in far less.
    private static RADIUSAuthenticatorFactory factory(boolean loadBalancing, int recoveryDelay,
            RadiusPeer... peers) throws Exception
    {
        List servers = new ArrayList();
        for (RadiusPeer peer : peers)
            servers.add(peer.address());
        RADIUSAuthenticatorFactory factory = new RADIUSAuthenticatorFactory();
        factory.configure(servers, "secret", loadBalancing, 100, 1, 1.0f, 0, recoveryDelay);
        return factory;
    }

    @Test
    void acceptsRejectsAndAnswersChallengeWithItsState() throws Exception
    {
        try (RadiusPeer peer = new RadiusPeer("secret", true))
        {
            RADIUSAuthenticator alice = factory(false, 10, peer).createAuthenticator("alice");
            assertEquals("SUCCESS", alice.authenticate("right"));
            assertEquals("INVALID", alice.authenticate("wrong"));
            // Without the State a challenge hands out, "1234" is rejected; after the "token"
            // challenge the session sends State s1 and the same password is accepted.
            assertEquals("INVALID", alice.authenticate("1234"));
            // The returned text is the Reply-Message the peer puts in its Access-Challenge.
            assertEquals("Enter code", alice.authenticate("token"));
            assertEquals("SUCCESS", alice.authenticate("1234"));
        }
    }

    @Test
    void ignoresAnswerWithBadAuthenticator() throws Exception
    {
        try (RadiusPeer peer = new RadiusPeer("other secret", true))
        {
            // The peer signs with another secret, so decode rejects its answers, receive waits out
            // each deadline, and the exchange counts as silence.
            assertEquals("FAILED", factory(false, 10, peer).createAuthenticator("alice").authenticate("right"));
        }
    }

    @Test
    void resendsTheSameRequestWithGrowingWaits() throws Exception
    {
        try (RadiusPeer silent = new RadiusPeer("secret", false))
        {
            RADIUSAuthenticatorFactory factory = new RADIUSAuthenticatorFactory();
            factory.configure(List.of(silent.address()), "secret", false, 100, 2, 2.0f, 0, 10);
            long start = System.nanoTime();
            assertEquals("FAILED", factory.createAuthenticator("alice").authenticate("right"));
            // 100 + 200 + 400 ms
            assertTrue(System.nanoTime() - start >= 700_000_000L);
            // Three sends come from tries 0 to 2; matching bytes in the first and last show a
            // resend reuses the identifier and Request Authenticator.
            assertEquals(3, silent.requests.size());
            assertArrayEquals(silent.requests.get(0), silent.requests.get(2));
        }
    }

    @Test
    void loadBalancingStartsNewSessionsInTurn() throws Exception
    {
        try (RadiusPeer first = new RadiusPeer("secret", true);
                RadiusPeer second = new RadiusPeer("secret", true))
        {
            RADIUSAuthenticatorFactory unbalanced = factory(false, 10, first, second);
            unbalanced.createAuthenticator("alice").authenticate("right");
            unbalanced.createAuthenticator("bob").authenticate("right");
            // Without load balancing both sessions start on the first server, which answers, so
            // the second server gets nothing.
            assertEquals(List.of(2, 0), List.of(first.requests.size(), second.requests.size()));

            // The challenged session stays with the first server; the next one starts on the second.
            RADIUSAuthenticator carol = factory(true, 10, first, second).createAuthenticator("carol");
            assertEquals("Enter code", carol.authenticate("token"));
            assertEquals("SUCCESS", carol.authenticate("1234"));
            assertEquals("SUCCESS", carol.authenticate("right"));
            // The first server had 2; the challenge and its answer add 2 more there, and the last
            // call's one request reaching the second server makes 1.
            assertEquals(List.of(4, 1), List.of(first.requests.size(), second.requests.size()));
        }
    }

    @Test
    void failsOverAndSkipsBlacklistedServerUntilItRecovers() throws Exception
    {
        try (RadiusPeer silent = new RadiusPeer("secret", false);
                RadiusPeer peer = new RadiusPeer("secret", true))
        {
            RADIUSAuthenticator alice = factory(false, 1, silent, peer).createAuthenticator("alice");
            assertEquals("SUCCESS", alice.authenticate("right"));
            assertEquals("SUCCESS", alice.authenticate("right"));
            // The first call sends twice to the silent server before failing over, and with
            // failure duration 0 that blacklists it, so the second call skips it and the count
            // stays at 2.
            assertEquals(2, silent.requests.size());
            Thread.sleep(1100);
            assertEquals("SUCCESS", alice.authenticate("right"));
            // Once the sleep outlasts the recovery delay, the silent server is asked again, adding
            // its two sends before the answering peer succeeds.
            assertEquals(4, silent.requests.size());
        }
    }
}
