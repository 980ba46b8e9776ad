// Stand-in for the game server (the host), not a game server: it loads plug-ins by their
// plugin.yml, enables them, serves the ViaVersion API and runs console lines (see README).
// A player is a name, the client protocol it joined with, op or not, and its cookies.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.ViaAPI;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public class StandInServer implements Server, PluginManager, BukkitScheduler, ViaAPI<Player> {
    private final PrintStream out;
    private final SortedSet<ProtocolVersion> supported = new TreeSet<>();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /**
     * ViaVersion counts as enabled without any such plug-in being loaded, so
     * isPluginEnabled("ViaVersion") is true here, whereas Bukkit reports only plug-ins actually
     * loaded and enabled.
     */
    private final Set<String> enabled = new HashSet<>(Set.of("ViaVersion"));
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<String, OnlinePlayer> players = new HashMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    /** Prints console output and logs to out; protocols lists the accepted client protocols. */
    public StandInServer(PrintStream out, String protocols) {
        this.out = out;
        for (String protocol : protocols.split(",")) {
            supported.add(ProtocolVersion.register(Integer.parseInt(protocol.trim())));
        }
        Via.init(this);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getLoggerName() + ": " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out, System.getProperty("viaversion.protocols", "766,767,768"));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(jar, jar.getParentFile());
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.run(line);
        }
        server.stop();
    }

    /** Loads the plug-in in a jar or class folder, with pluginsFolder/name as its data folder. */
    public void load(File source, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        description.getCommands().forEach(name -> commands.put(name, new PluginCommand(name)));
        plugins.put(description.getName(), plugin);
    }

    /** Enables each loaded plug-in once all that it depends on is enabled. */
    public void enablePlugins() {
        for (boolean progress = true; progress; ) {
            progress = false;
            for (JavaPlugin plugin : List.copyOf(plugins.values())) {
                String name = plugin.getDescription().getName();
                if (!enabled.contains(name) && enabled.containsAll(plugin.getDescription().getDepend())) {
                    out.println("Enabling " + name + " v" + plugin.getDescription().getVersion());
                    try {
                        plugin.onEnable();
                        enabled.add(name);
                    } catch (RuntimeException e) {
                        e.printStackTrace(out);
                        plugins.remove(name);
                    }
                    progress = true;
                }
            }
        }
        plugins.keySet().stream().filter(name -> !enabled.contains(name))
            .forEach(name -> out.println("Could not enable " + name + ": a dependency is missing"));
    }

    /** Waits for the asynchronous tasks, then disables the plug-ins. */
    public void stop() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(1, TimeUnit.MINUTES);
        plugins.forEach((name, plugin) -> {
            if (enabled.remove(name)) {
                plugin.onDisable();
            }
        });
        out.println("Server stopped");
    }

    /** Runs one console line: join, as, tab, or a command run by the console. */
    public void run(String line) {
        String[] words = line.split(" ", 2);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1]);
                case "as" -> {
                    String[] rest = words[1].split(" ", 2);
                    OnlinePlayer player = players.get(rest[0]);
                    if (player == null) {
                        out.println("No player " + rest[0] + " is online");
                    } else {
                        dispatch(player, rest[1]);
                    }
                }
                case "tab" -> out.println(tabComplete(console, words[1]));
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
        }
    }

    /** "name protocol [op] [namespace:key=value ...]": the player connects and PlayerJoinEvent is called. */
    public Player join(String line) {
        String[] words = line.trim().split(" +");
        OnlinePlayer player = new OnlinePlayer(words[0], Integer.parseInt(words[1]));
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            if (word.equals("op")) {
                player.op = true;
            } else {
                String[] cookie = word.split("=", 2);
                player.cookies.put(NamespacedKey.fromString(cookie[0]), cookie[1].getBytes(UTF_8));
            }
        }
        players.put(player.name, player);
        out.println(player.name + " joined with protocol " + player.protocol);
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace(out);
                }
            }
        }
        return player;
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's false return is ignored, whereas Bukkit's PluginCommand then sends the
        // command's usage message.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of the last word; a trailing space makes it empty. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        // With no completer this gives an empty list, and a null answer is passed through as it
        // is; in both cases Bukkit's PluginCommand falls back to online player names.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.replaceFirst("^/", "").toLowerCase());
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, whereas Bukkit also registers the listener class's
        // own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        });
        return new BukkitTask() { };
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    @Override
    public int getPlayerVersion(Player player) {
        return ((OnlinePlayer) player).protocol;
    }

    @Override
    public SortedSet<ProtocolVersion> getSupportedProtocolVersions() {
        return supported;
    }

    private class OnlinePlayer implements Player {
        private final String name;
        private final int protocol;
        private final Map<NamespacedKey, byte[]> cookies = new LinkedHashMap<>();
        private boolean op;

        OnlinePlayer(String name, int protocol) {
            this.name = name;
            this.protocol = protocol;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        /** Ops hold every permission, as with a permission whose default is op. */
        public boolean hasPermission(String permission) {
            // The permission name is ignored; in Bukkit a permission whose default is true or
            // false, or one set by an attachment, can answer differently for the same player.
            return op;
        }

        public String getName() {
            return name;
        }

        public CompletableFuture<byte[]> retrieveCookie(NamespacedKey key) {
            return CompletableFuture.completedFuture(cookies.get(key));
        }

        public void storeCookie(NamespacedKey key, byte[] value) {
            cookies.put(key, value);
        }

        /**
         * This only forgets the player and prints the target with the cookies, whereas Paper asks
         * the client to connect to host:port.
         */
        public void transfer(String host, int port) {
            players.remove(name);
            out.println(name + " transferred to " + host + ":" + port + " with cookies " + cookies.entrySet().stream()
                .map(cookie -> cookie.getKey() + "=" + new String(cookie.getValue(), UTF_8)).collect(Collectors.joining(" ")));
        }
    }
}
