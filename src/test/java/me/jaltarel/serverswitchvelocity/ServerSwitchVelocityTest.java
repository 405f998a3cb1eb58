/*
 * Integration tests that drive ServerSwitchVelocity through its event handlers and check the
 * server_switches table over a separate JDBC connection to a local MySQL server. Each test starts
 * with the table dropped. start() builds the plugin with an empty proxy, an error-recording logger
 * and a fresh data directory, and it must run before any connect(). shutDown() relies on start()
 * having set plugin.
 */
package me.jaltarel.serverswitchvelocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

// Needs the database of the bundled velocityconfig.yml (README).
class ServerSwitchVelocityTest {

    private final List<String> errors = new ArrayList<>();
    /**
     * Calls to any method named error append their first argument, cast to String, to errors;
     * other calls return false, which void logging methods ignore and isErrorEnabled-style queries
     * report.
     */
    private final Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Logger.class},
            (proxy, method, args) -> method.getName().equals("error") && errors.add((String) args[0]));

    /**
     * JUnit supplies a new empty directory per test, so the plugin never finds a config left by
     * another test.
     */
    @TempDir
    Path dir;
    private Connection db;
    private ServerSwitchVelocity plugin;

    @BeforeEach
    void dropTable() throws SQLException {
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/serverswitch", "serverswitch", "serverswitch");
        // Dropping the table makes the plugin create it on every start and keeps rows from leaking
        // between tests.
        db.createStatement().execute("DROP TABLE IF EXISTS server_switches");
    }

    @AfterEach
    void shutDown() throws SQLException {
        // In noSwitchIsRecordedAfterShutdown this is the plugin's second shutdown event.
        plugin.onProxyShutdown(new ProxyShutdownEvent());
        db.close();
    }

    private void start() {
        plugin = new ServerSwitchVelocity(new ProxyServer() {
        }, logger, dir);
        plugin.onProxyInitialization(new ProxyInitializeEvent());
    }

    private void connect(String name, String server, boolean active) {
        Player player = new Player() {
            public String getUsername() {
                return name;
            }

            public boolean isActive() {
                return active;
            }
        };
        // RegisteredServer has a single method in the stub API, so a lambda returning the
        // ServerInfo acts as the server.
        plugin.onServerSwitch(new ServerConnectedEvent(player, () -> new ServerInfo(server)));
    }

    private int count() throws SQLException {
        ResultSet result = db.createStatement().executeQuery("SELECT COUNT(*) FROM server_switches");
        result.next();
        return result.getInt(1);
    }

    @Test
    void firstStartWritesDefaultConfigAndCreatesTable() throws Exception {
        start();
        assertArrayEquals(getClass().getResourceAsStream("/velocityconfig.yml").readAllBytes(),
                Files.readAllBytes(dir.resolve("velocityconfig.yml")));
        // The query would throw if the table were missing, so zero also shows the plugin created
        // it.
        assertEquals(0, count());
    }

    @Test
    void existingConfigIsKeptAndUsedAndUnreachableDatabaseIsLogged() throws Exception {
        // Port 1 makes the connection fail, and the file must come back unchanged rather than
        // replaced by the default.
        String config = "# edited\ndatabase:\n  ip: localhost\n  port: 1\n  database: serverswitch\n";
        Files.writeString(dir.resolve("velocityconfig.yml"), config);
        start();
        assertEquals(config, Files.readString(dir.resolve("velocityconfig.yml")));
        assertTrue(errors.get(0).startsWith("Error while connecting to the database"), errors.toString());
    }

    @Test
    void switchesOfActivePlayersAreRecorded() throws SQLException {
        start();
        connect("Alice", "hub", true);
        connect("Alice", "lobby", true);
        connect("Bob", "survival", true);
        // Alice's two switches should leave one row holding her latest server and inactive Carol
        // none; sorted by name, that gives Alice and then Bob.
        connect("Carol", "lobby", false);
        ResultSet rows = db.createStatement().executeQuery("SELECT * FROM server_switches ORDER BY player_name");
        for (String expected : List.of("Alice lobby", "Bob survival")) {
            assertTrue(rows.next());
            assertEquals(expected, rows.getString(1) + " " + rows.getString(2));
            // Column 3 must be a timestamp within 5 seconds of the test's clock.
            assertTrue(Math.abs(rows.getTimestamp(3).getTime() - System.currentTimeMillis()) < 5000);
        }
        assertFalse(rows.next());
    }

    @Test
    void oldSwitchesAreDeleted() throws Exception {
        start();
        connect("Alice", "lobby", true);
        assertEquals(1, count());
        // Up to 80 polls of 100 ms, so the row must vanish within about 8 seconds; the loop exits
        // early at zero.
        for (int i = 0; i < 80 && count() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, count());
    }

    @Test
    void noSwitchIsRecordedAfterShutdown() throws SQLException {
        start();
        plugin.onProxyShutdown(new ProxyShutdownEvent());
        connect("Alice", "lobby", true);
        assertEquals(0, count());
    }
}
