// Stand-in for the Velocity proxy program: loads plugins/*.jar and hands them events typed on standard input.
package standin;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.inject.Inject;

import org.slf4j.LoggerFactory;

public class VelocityStandIn {

    private static final List<Object> plugins = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        ProxyServer proxy = new ProxyServer() {
        };
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, VelocityStandIn.class.getClassLoader());
            String json = new String(loader.getResourceAsStream("velocity-plugin.json").readAllBytes(), StandardCharsets.UTF_8);
            String id = field(json, "id");
            for (Constructor<?> constructor : loader.loadClass(field(json, "main")).getConstructors()) {
                // Each constructor marked @Inject yields its own instance, whereas Guice rejects a
                // class with more than one.
                if (!constructor.isAnnotationPresent(Inject.class)) {
                    continue;
                }
                Class<?>[] types = constructor.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Parameters match by type only: @DataDirectory is not read, and any type
                    // other than ProxyServer or Path gets a logger, where Guice would fail.
                    values[i] = types[i] == ProxyServer.class ? proxy
                            : types[i] == Path.class ? Path.of("plugins", id) : LoggerFactory.getLogger(id);
                }
                plugins.add(constructor.newInstance(values));
            }
        }
        fire(new ProxyInitializeEvent());

        Map<String, Guest> players = new HashMap<>();
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("end"); ) {
            String[] words = line.split("\\s+");
            if (words.length == 3 && words[0].equals("connect")) {
                ServerInfo info = new ServerInfo(words[2]);
                fire(new ServerConnectedEvent(players.computeIfAbsent(words[1], Guest::new), () -> info));
            } else if (words.length == 2 && words[0].equals("disconnect") && players.containsKey(words[1])) {
                players.get(words[1]).active = false;
                fire(new DisconnectEvent());
            } else {
                System.out.println("Commands: connect <player> <server>, disconnect <player>, end");
            }
        }
        fire(new ProxyShutdownEvent());
    }

    private static String field(String json, String key) {
        return json.replaceAll("(?s).*\"" + key + "\"\\s*:\\s*\"([^\"]*)\".*", "$1");
    }

    private static void fire(Object event) throws Exception {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                // Handlers run in reflection order on this thread, while Velocity orders them by
                // the order set in @Subscribe.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(plugin, event);
                }
            }
        }
    }

    private static final class Guest implements Player {
        private final String name;
        private boolean active = true;

        Guest(String name) {
            this.name = name;
        }

        public String getUsername() {
            return name;
        }

        public boolean isActive() {
            return active;
        }
    }
}
