/*
 * Checks that DatabaseConnectionAsyncTask posts its fixed parameters and any added ones as a
 * URL-encoded form over HTTPS and returns the response body, and that with nothing listening it
 * returns the exception's class name instead. Before each test, one PKCS12 key store is loaded as
 * both key material and trust store, and an SSLContext built from it becomes the default socket
 * factory for HttpsURLConnection. The loopback server is then configured with that same context,
 * so the client accepts its certificate.
 */
package com.jalvalia.exportxmlreport;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The report POST against a loopback HTTPS server for reports.example, which the hosts file
 * named in surefire's argLine points at 127.0.0.1; the server's certificate is trusted here.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseConnectionAsyncTaskTest {

    private SSLContext tls;

    @Before
    public void trustTheServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        // The key store must be on the test classpath as /reports.p12.
        try (InputStream in = getClass().getResourceAsStream("/reports.p12")) {
            keys.load(in, password);
        }
        // The same store serves as the server's key and certificate and as the client's trust
        // anchor.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use the default source.
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // This static setting applies to every HttpsURLConnection opened afterwards in the JVM,
        // including the one the task opens.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Test
    public void postsTheParametersAsAFormAndReturnsTheBody() throws Exception {
        // Port 443 is the default HTTPS port; a backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The handler echoes the method, the path and the raw form body, so a single assertion
        // checks all three.
        server.createContext("/Z3le4Ch0k.php", exchange -> {
            byte[] form = exchange.getRequestBody().readAllBytes();
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + new String(form, StandardCharsets.UTF_8);
            // A length in chars equals the length in bytes here only because the URL-encoded form
            // is ASCII.
            exchange.sendResponseHeaders(200, reply.length());
            exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            DatabaseConnectionAsyncTask task = new DatabaseConnectionAsyncTask();
            // The value shows form encoding: the space becomes '+' and '&' becomes %26, giving
            // Report=Z+2%263 after the five fixed parameters.
            task.addParams("Report", "Z 2&3");
            // The handler's reply has no trailing newline, so the final "\n" in the expected value
            // is added by the task.
            assertEquals("POST /Z3le4Ch0k.php\nDatabaseParam1=443&DatabaseParam2=DATABASE_PARAM_2_PLACEHOLDER"
                    + "&DatabaseParam3=DATABASE_PARAM_3_PLACEHOLDER&DatabaseParam4=ecrbluetooth&DatabaseParam5=ecr"
                    + "&Report=Z+2%263\n", task.execute().get());
        } finally {
            // Stopping in finally with no delay frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void withNoServerItReturnsTheExceptionsClass() throws Exception {
        // With no server bound, the connect is refused, and the task reports this through its
        // result rather than by throwing.
        assertEquals("Exception: java.net.ConnectException", new DatabaseConnectionAsyncTask().execute().get());
    }
}
