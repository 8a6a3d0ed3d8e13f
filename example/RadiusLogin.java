import com.pelvaro.authenticators.AuthenticatorInitializationException;
import com.pelvaro.authenticators.RADIUSAuthenticator;
import com.pelvaro.authenticators.RADIUSAuthenticatorFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Authenticates USER against the RADIUS servers: one password a line from standard input, and
 * what authenticate returns for each, so the line after a challenge answers it.
 */
public class RadiusLogin
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3)
        {
            System.err.println("usage: java -cp target/classes example/RadiusLogin.java SERVERS SECRET USER");
            System.exit(2);
        }
        RADIUSAuthenticator authenticator;
        try
        {
            RADIUSAuthenticatorFactory factory = new RADIUSAuthenticatorFactory();
            // Timeout 5 (250 ms); failure duration 0, so a silent server is skipped once it fails.
            factory.configure(Arrays.asList(args[0].split(",")), args[1], false, 5, 0);
            authenticator = factory.createAuthenticator(args[2]);
        }
        catch (AuthenticatorInitializationException e)
        {
            System.out.println(e.getMessageKey());
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;)
            System.out.println(authenticator.authenticate(line));
    }
}
