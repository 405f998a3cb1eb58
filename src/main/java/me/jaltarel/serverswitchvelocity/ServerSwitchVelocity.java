/*
 * Records in a MySQL table the server that each active player has most recently connected to,
 * keeping at most one row per player and purging rows older than about two seconds. On proxy start
 * it loads a YAML config, copying a bundled default into the data directory when none exists. It
 * then opens one JDBC connection from the config's database keys, ensures the table exists and
 * starts a repeating cleanup timer. The connection field is shared by the event handlers and the
 * timer's background thread, and both skip their work while it is null. Shutdown cancels the timer
 * and then closes the connection.
 */
package me.jaltarel.serverswitchvelocity;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

@Plugin(
        id = "serverswitchvelocity",
        name = "ServerSwitchVelocity",
        version = "1.2",
        description = "A plugin to log server switches to a database",
        authors = {"Mika"}
)
public class ServerSwitchVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Stays null when the driver is missing or connecting fails, and both writers check for null
    // before using it.
    private java.sql.Connection connection;
    // Created only in startAutoDeleteTimer, and onProxyShutdown cancels it without a null check,
    // so shutdown relies on initialization having run.
    private Timer timer;

    // Null if loading failed or the file was empty; getConfig treats that as an empty map.
    private Map<String, Object> config;

    @Inject
    public ServerSwitchVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onServerSwitch(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String playerName = player.getUsername();
        RegisteredServer targetServer = event.getServer();

        // Only active players get a row, and the timestamp comes from the proxy's clock.
        if (player.isActive()) {
            Timestamp timestamp = Timestamp.from(Instant.now());
            sendServerSwitchToDatabase(playerName, targetServer.getServerInfo().getName(), timestamp);
        }
    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
    }


    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // loadConfig must come first because connectToDatabase reads the config, and the timer
        // task expects the connection attempt to have been made.
        loadConfig();
        connectToDatabase();
        startAutoDeleteTimer();
        logger.info("\n\n§8------------------------------------------------------\n\n§cServerSwitchVelocity §aactivated\n§7Plugin developed by §eMika\n§8Version: §71.2\n\n§8------------------------------------------------------\n");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The timer is cancelled first so that no further cleanup runs are scheduled against a
        // connection that is about to close.
        timer.cancel();
        disconnectFromDatabase();
    }

    private void connectToDatabase() {

        String ip = getConfig("database.ip");
        String port = getConfig("database.port");
        String databaseName = getConfig("database.database");
        String url = "jdbc:mysql://" + ip + ":" + port + "/" + databaseName;
        String username = getConfig("database.username", "Username");
        String password = getConfig("database.password", "Password");

        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);
            // Runs only after a successful connect; if table creation fails, that is logged and
            // the connection is still kept.
            checkAndCreateTable();
            logger.info("Connected with database.");
        } catch (ClassNotFoundException e) {
            logger.error("MySQL JDBC driver not found");
            e.printStackTrace();
        } catch (SQLException e) {
            logger.error("Error while connecting to the database: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void disconnectFromDatabase() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Database connection lost.");
            }
        } catch (SQLException e) {
            logger.error("Error while disconnecting from the database: " + e.getMessage());
        }
    }

    private void sendServerSwitchToDatabase(String playerName, String targetServer, Timestamp timestamp) {
        if (connection == null) {
            return;
        }
        // A player has one row at most, so the player's earlier row gives way to this switch.
        try (PreparedStatement previous = connection.prepareStatement("DELETE FROM server_switches WHERE player_name = ?");
             PreparedStatement statement = connection.prepareStatement("INSERT INTO server_switches (player_name, target_server, timestamp) VALUES (?, ?, ?)")) {
            previous.setString(1, playerName);
            // The delete must run before the insert because player_name is the primary key, so a
            // second row for the same player would be rejected.
            previous.executeUpdate();
            statement.setString(1, playerName);
            statement.setString(2, targetServer);
            statement.setTimestamp(3, timestamp);
            statement.executeUpdate();
        } catch (SQLException e) {
            logger.error("Error to send server switch to the database: " + e.getMessage());
        }
    }

    private void startAutoDeleteTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (connection == null) {
                    return;
                }
                // Compares the stored proxy-side timestamp with the database's NOW(), so clock
                // skew between the two shifts how long rows live. A row stamped at 12:00:00
                // survives while the difference is 2 or less and is deleted by the first run at or
                // after 12:00:03.
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM server_switches WHERE TIMESTAMPDIFF(SECOND, timestamp, NOW()) > 2")) {
                    statement.executeUpdate();
                } catch (SQLException e) {
                    logger.error("Error while deleting entries from the database: " + e.getMessage());
                }
            }
        }, 2000, 2000);
    }
    private void loadConfig() {
        try {
            if (!Files.exists(dataDirectory)) {
                Files.createDirectories(dataDirectory);
            }

            Path configPath = dataDirectory.resolve("velocityconfig.yml");

            // Save default config if it doesn't exist
            if (!Files.exists(configPath)) {
                // The bundled default is copied only on first run, and an existing file is never
                // overwritten.
                try (InputStream in = getClass().getResourceAsStream("/velocityconfig.yml")) {
                    Files.copy(in, configPath);
                }
            }

            // Load config
            Yaml yaml = new Yaml();
            try (InputStream inputStream = Files.newInputStream(configPath)) {
                config = yaml.load(inputStream);
            }
        } catch (IOException e) {
            logger.error("Cannot create config file: " + e.getMessage());
        }
    }

    private String getConfig(String path) {
        return getConfig(path, null);
    }

    // Walks a dotted path through nested YAML maps. For example, "database.port" with "port: 3306"
    // returns "3306" through toString(). A missing key, a null value, or a path that ends on a map
    // returns defaultValue, and so does every path when no config was loaded.
    private String getConfig(String path, String defaultValue) {
        String[] keys = path.split("\\.");
        // The empty map lets a missing config fall through to defaultValue on the first key.
        Map<String, Object> currentMap = config != null ? config : Map.of();
        for (String key : keys) {
            Object value = currentMap.get(key);
            if (value instanceof Map) {
                currentMap = (Map<String, Object>) value;
            } else {
                return value != null ? value.toString() : defaultValue;
            }
        }
        // Reached only when the last key maps to a nested map rather than a scalar.
        return defaultValue;
    }





    private void checkAndCreateTable() {
        try (java.sql.Statement stmt = connection.createStatement()) {
            // Being the primary key, player_name limits the table to one row per player. The
            // column default for timestamp is unused by the insert, which always supplies a value.
            String sql = "CREATE TABLE IF NOT EXISTS server_switches (" +
                    "player_name VARCHAR(255) NOT NULL," +
                    "target_server VARCHAR(255) NOT NULL," +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "PRIMARY KEY (player_name)" +
                    ")";
            stmt.executeUpdate(sql);
            logger.info("SSS: TABLE CREATED/EXISTED.");
        } catch (SQLException e) {
            logger.error("ERROR WHILE CHECKING/CREATING TABLE: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
