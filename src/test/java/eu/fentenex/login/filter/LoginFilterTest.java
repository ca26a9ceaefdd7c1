/*
 * Starts the web application once for the class and sends real HTTP requests to check Basic login,
 * session ids, internal keys, password changes and per-minute call limits. start copies the
 * shipped settings plus test users into a temporary file, points esco.configuration.file at it and
 * boots Jetty. send, get and login build requests against that server, and bean reaches the Spring
 * beans inside it. All tests share the one server and its store, so most tests use their own user
 * to keep sessions, passwords and call counts apart.
 */
package eu.fentenex.login.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.fentenex.configuration.api.ConfigurationService;
import eu.fentenex.configuration.api.PasswordHelper;
import eu.fentenex.configuration.model.EscoUser;
import eu.fentenex.login.service.AccessResult;
import eu.fentenex.login.service.EscoUserAccessManagementService;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Runs the web application as web.xml joins it, in embedded Jetty on a free port of localhost,
 * against a temporary copy of the shipped settings with test users added.
 */
class LoginFilterTest {

    private static final HttpClient client = HttpClient.newHttpClient();

    @TempDir
    static Path tempDir;

    private static Server server;

    /**
     * Captured right after the shared server starts, because tests that start further servers
     * overwrite the system property.
     */
    private static String settingsFile;

    @BeforeAll
    static void startServer() throws Exception {
        server = start("", true);
        settingsFile = System.getProperty("esco.configuration.file");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * The password is written as a digest, as the login check expects. Expiry is left out here and
     * appended by the caller where needed.
     */
    private static String user(String name, String password, String enabled, int maxCallsPerMinute) {
        EscoUser escoUser = new EscoUser();
        PasswordHelper.updatePassword(escoUser, password);
        return "\nuser." + name + ".password=" + escoUser.getPassword() + "\nuser." + name + ".enabled=" + enabled
                + "\nuser." + name + ".maxCallsPerMinute=" + maxCallsPerMinute;
    }

    private static Server start(String settings, boolean allowUserLogin) throws Exception {
        Path file = Files.createTempFile(tempDir, "esco", ".properties");
        // Extra settings go last, so a key that is also in the shipped file takes the appended
        // value, since Properties keeps the last one read. The user old expires on a past date,
        // and colon's password begins with colons.
        Files.writeString(file, Files.readString(Path.of("src/main/resources/esco.properties"))
                + user("off", "pw", "false", 60) + user("old", "pw", "true", 60) + "\nuser.old.expireDate=2000-01-01"
                + user("changer", "pw", "true", 60) + user("shared", "pw", "true", 60) + user("rate", "pw", "true", 3)
                + user("burst", "pw", "true", 60) + user("colon", "::pw", "true", 60)
                + "\n" + settings + "\n");
        // Set before start, so the application resolves this file when its beans are created.
        System.setProperty("esco.configuration.file", file.toUri().toString());
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        // Loading the application's classes through the test's class loader lets bean look them up
        // by the same Class objects the test imports.
        webApp.setParentLoaderPriority(true);
        if (false == allowUserLogin) {
            Path webXml = Files.createTempFile(tempDir, "web", ".xml");
            // Every true parameter value in web.xml is turned to false, which here switches user
            // login off.
            Files.writeString(webXml, Files.readString(Path.of("src/main/webapp/WEB-INF/web.xml"))
                    .replace("<param-value>true</param-value>", "<param-value>false</param-value>"));
            webApp.setDescriptor(webXml.toString());
        }
        // Port 0 lets the system pick a free port; send reads the bound port from the first
        // connector.
        Server newServer = new Server(new InetSocketAddress("localhost", 0));
        newServer.setHandler(webApp);
        newServer.start();
        return newServer;
    }

    private static String basic(String username, String password) {
        // The header is name:password, so the colon user's header reads colon:::pw and checks that
        // only the first colon separates the two.
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param headers names and values in turn
     */
    private static HttpResponse<String> send(Server target, String method, String path, String body, String... headers)
            throws Exception {
        int port = ((ServerConnector) target.getConnectors()[0]).getLocalPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body));
        // headers must have even length; each pair becomes one header.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String... headers) throws Exception {
        return send(server, "GET", "/", "", headers);
    }

    private static void assertChallenge(HttpResponse<String> response) {
        assertEquals(401, response.statusCode());
        // A refused user login is expected as 401 with this realm, which asks clients for Basic
        // credentials.
        assertEquals("Basic realm=\"ESCO user\"", response.headers().firstValue("WWW-Authenticate").orElse(null));
    }

    private static <T> T bean(Class<T> type) {
        // Reaches only the shared server's Spring context, not that of servers started inside a
        // test.
        return WebApplicationContextUtils.getRequiredWebApplicationContext(
                ((WebAppContext) server.getHandler()).getServletContext()).getBean(type);
    }

    private static String login(String username, String password) throws Exception {
        HttpResponse<String> response = get("Authorization", basic(username, password));
        assertEquals(200, response.statusCode());
        return response.headers().firstValue("X-SESSION-ID").orElseThrow();
    }

    @Test
    void basicLoginAdmitsOnlyValidEnabledUnexpiredUsers() throws Exception {
        assertNotNull(login("demo", "demo-password"));
        assertNotNull(login("colon", "::pw"));
        // A request with no header, a wrong password, an unknown user, a disabled user and an
        // expired user are each challenged alike.
        assertChallenge(get());
        assertChallenge(get("Authorization", basic("demo", "wrong")));
        assertChallenge(get("Authorization", basic("nobody", "pw")));
        assertChallenge(get("Authorization", basic("off", "pw")));
        assertChallenge(get("Authorization", basic("old", "pw")));
    }

    @Test
    void sessionIdResolvesUntilReplacedAndIsNotBackedByBasicCredentials() throws Exception {
        String first = login("demo", "demo-password");
        assertEquals(200, get("X-SESSION-ID", first).statusCode());
        String second = login("demo", "demo-password");
        // Each login issues a new id and drops the user's previous one.
        assertChallenge(get("X-SESSION-ID", first));
        assertEquals(200, get("X-SESSION-ID", second).statusCode());
        // An unknown session id is refused even when valid Basic credentials come with it, so
        // there is no fallback.
        assertChallenge(get("X-SESSION-ID", "unknown", "Authorization", basic("demo", "demo-password")));
    }

    @Test
    void internalSessionIdDecidesAlone() throws Exception {
        assertEquals(200, get("X-INTERNAL-SESSION-ID", "local-internal-key").statusCode());
        // A wrong internal key is not rescued by valid user credentials.
        assertChallenge(get("X-INTERNAL-SESSION-ID", "wrong", "Authorization", basic("demo", "demo-password")));
    }

    @Test
    void preflightPassesUnchecked() throws Exception {
        assertEquals(200, send(server, "OPTIONS", "/", "").statusCode());
    }

    @Test
    void changePasswordStoresTheNewPassword() throws Exception {
        String oldSessionId = login("changer", "pw");
        HttpResponse<String> notPost = send(server, "GET", "/changePassword", "", "Authorization", basic("changer", "pw"));
        assertEquals(405, notPost.statusCode());
        assertEquals("POST", notPost.headers().firstValue("Allow").orElse(null));
        // The new password is the request body, so an empty body gets 400, and the old password
        // still works afterwards.
        assertEquals(400, send(server, "POST", "/changePassword", "", "Authorization", basic("changer", "pw")).statusCode());
        assertChallenge(send(server, "POST", "/changePassword", "new", "Authorization", basic("changer", "wrong")));

        assertEquals(200, send(server, "POST", "/changePassword", "new", "Authorization", basic("changer", "pw")).statusCode());
        EscoUser stored = new EscoUser();
        // Reads the file anew from disk, so the test passes only if the digest was written and not
        // just held in memory.
        stored.setPassword(PropertiesLoaderUtils.loadProperties(new FileSystemResource(
                Path.of(URI.create(settingsFile)))).getProperty("user.changer.password"));
        assertTrue(PasswordHelper.validatePassword(stored, "new"));
        assertChallenge(get("X-SESSION-ID", oldSessionId));
        assertChallenge(get("Authorization", basic("changer", "pw")));
        login("changer", "new");
    }

    @Test
    void cachedPasswordGivesWayOnlyToAPasswordChangedInTheStore() throws Exception {
        login("shared", "pw");
        ConfigurationService store = bean(ConfigurationService.class);
        EscoUser escoUser = store.loadUser("shared");
        // Changes the password through the store directly, without the HTTP change.
        PasswordHelper.updatePassword(escoUser, "changed elsewhere");
        store.saveUser(escoUser);
        // The wrong password is refused and the newly stored one admitted, so a cached password
        // does not outlive a change in the store.
        assertChallenge(get("Authorization", basic("shared", "wrong")));
        login("shared", "changed elsewhere");
    }

    @Test
    void callsPastTheUsersMaximumWithinAMinuteAreRefusedAcrossLogins() throws Exception {
        // With a maximum of 3, the login is call 1, the two session calls are calls 2 and 3, and
        // call 4 is refused.
        String sessionId = login("rate", "pw");
        assertEquals(200, get("X-SESSION-ID", sessionId).statusCode());
        assertEquals(200, get("X-SESSION-ID", sessionId).statusCode());
        assertEquals(429, get("X-SESSION-ID", sessionId).statusCode());
        // A fresh login is refused too, so the count belongs to the user, not to a session.
        HttpResponse<String> relogin = get("Authorization", basic("rate", "pw"));
        assertEquals(429, relogin.statusCode());
        assertEquals("Too Many Requests", relogin.body());
    }

    @Test
    void callsWithinOneMillisecondCountOneEach() {
        EscoUserAccessManagementService service = bean(EscoUserAccessManagementService.class);
        // Calls the service directly, without HTTP, so calls come fast enough to share
        // milliseconds. The login is call 1.
        String sessionId = service.login("burst", "pw").getRight();
        // Calls 2 to 60 fill the maximum of 60 exactly, and call 61 must be refused, so no call
        // may be lost when several share a timestamp.
        for (int call = 2; call <= 60; call++) {
            assertEquals(AccessResult.valid, service.validateSessionId(sessionId));
        }
        assertEquals(AccessResult.tooManyRequests, service.validateSessionId(sessionId));
    }

    @Test
    void disabledInternalChecksLetEveryRequestPass() throws Exception {
        // The appended setting overrides the shipped one. This start also overwrites the system
        // property, which settingsFile has already saved for the shared server.
        Server unchecked = start("internal.session.key.method=disabled", true);
        try {
            assertEquals(200, send(unchecked, "GET", "/", "").statusCode());
        } finally {
            unchecked.stop();
        }
    }

    @Test
    void userLoginOffAdmitsOnlyInternalCallers() throws Exception {
        Server internalOnly = start("", false);
        try {
            HttpResponse<String> refused = send(internalOnly, "POST", "/changePassword", "new",
                    "Authorization", basic("demo", "demo-password"));
            // The refusal carries no WWW-Authenticate, so clients are not asked to retry with
            // credentials, while the internal key still passes.
            assertEquals(403, refused.statusCode());
            assertFalse(refused.headers().firstValue("WWW-Authenticate").isPresent());
            assertEquals(200, send(internalOnly, "GET", "/", "", "X-INTERNAL-SESSION-ID", "local-internal-key").statusCode());
        } finally {
            internalOnly.stop();
        }
    }

}
