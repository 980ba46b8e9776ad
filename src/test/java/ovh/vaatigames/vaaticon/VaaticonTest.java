/*
 * Integration tests that load the compiled plug-in from target/classes into StandInServer, which
 * accepts protocols 766 and 767. They drive it through console lines, joins and direct calls, and
 * check what it prints. Each test first calls start, which writes an optional config.yml into a
 * fresh temporary data folder. The SQLite tests use VaatiCon/database.db there, while the MySQL
 * cases need the local database and begin by dropping its servers table. Everything printed goes
 * to one buffer, which run and output.reset clear before each check.
 */
package ovh.vaatigames.vaaticon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ovh.vaatigames.vaaticon.database.DatabaseManager;
import ovh.vaatigames.vaaticon.managers.TransferManager;
import ovh.vaatigames.vaaticon.models.ServerInfo;
import standin.StandInServer;

/** Loads the plug-in from target/classes into the stand-in server, as the host does. */
class VaaticonTest {
    // The MariaDB database and user that .ci/run creates on this machine.
    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/vaaticon_test";
    /**
     * YAML flow mapping that is appended to the config; its database and credentials match
     * MYSQL_URL and the user that execute logs in as.
     */
    private static final String MYSQL = "database: {type: mysql, mysql: {host: localhost, port: 3306,"
        + " database: vaaticon_test, username: vaaticon, password: vaaticon}}\n";

    /**
     * JUnit gives each test its own directory; it serves as the plugins folder, so the plug-in's
     * data folder is dir/VaatiCon.
     */
    @TempDir
    Path dir;
    /**
     * Collects console lines, player messages and log records, since the StandInServer constructor
     * routes the root logger to the same stream.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /** Starts the server with this config.yml in the data folder, or with none. */
    private Vaaticon start(String config) throws Exception {
        // With null nothing is written, so saveDefaultConfig copies the bundled config.yml, as
        // defaultConfigAndHelp checks.
        if (config != null) {
            Files.createDirectories(dir.resolve("VaatiCon"));
            Files.writeString(dir.resolve("VaatiCon/config.yml"), config);
        }
        // The protocols given here come back as the server's own version set, which
        // startWritesOwnRowThatUpsertsByName expects to be {766, 767}.
        server = new StandInServer(new PrintStream(output, true, UTF_8), "766,767");
        server.load(new File("target/classes"), dir.toFile());
        server.enablePlugins();
        return Vaaticon.getInstance();
    }

    private static String config(String backend, int port, String debug) {
        return "server: {name: lobby, ip: 127.0.0.1, port: " + port + "}\nauth-key: secret\ndebug: {" + debug + "}\n"
            + (backend.equals("mysql") ? MYSQL : "");
    }

    /** Starts on this backend with an empty servers table. */
    private Vaaticon start(String backend, int port) throws Exception {
        // Only MySQL keeps rows between tests; an SQLite file starts empty in each new temporary
        // folder.
        if (backend.equals("mysql")) {
            execute(MYSQL_URL, "DROP TABLE IF EXISTS servers");
        }
        return start(config(backend, port, ""));
    }

    private static void execute(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "vaaticon", "vaaticon");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Resetting first makes the result hold only what this one line printed.
     */
    private String run(String line) {
        output.reset();
        server.run(line);
        return output.toString(UTF_8);
    }

    /** Runs list as an admin; lines sent on the thread that ran the command are marked. */
    private String list() throws Exception {
        // Lines sent on another thread stay unmarked, so listOfEmptyTable's exact match expects
        // its message to arrive from an asynchronous task.
        Thread serverThread = Thread.currentThread();
        ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();
        server.dispatch(new CommandSender() {
            public void sendMessage(String message) {
                lines.add(Thread.currentThread() == serverThread ? "(server thread) " + message : message);
            }

            public boolean hasPermission(String permission) {
                return true;
            }

            public String getName() {
                return "admin";
            }
        }, "qreaconnector list");
        // stop waits up to a minute for the asynchronous tasks, so their lines are in the queue
        // before it is joined; the queue is concurrent because pool threads add to it.
        server.stop();
        return String.join("\n", lines) + "\n";
    }

    /**
     * Binding port 0 gets a free port, and closing the socket leaves nothing listening there, so a
     * row pointing at it acts as an offline server.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The own row comes from the config and the server at start. A second write under the same
     * name replaces the row, leaving one.
     */
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void startWritesOwnRowThatUpsertsByName(String backend) throws Exception {
        DatabaseManager database = start(backend, 25565).getDatabaseManager();

        ServerInfo own = database.getServerInfo("lobby");
        assertEquals(Set.of(766, 767), own.getVersion());
        assertEquals("127.0.0.1:25565", own.getIp() + ":" + own.getPort());
        // True because StandInServer reports ViaVersion as enabled.
        assertTrue(own.hasViaVersion());
        assertNull(database.getServerInfo("missing"));

        database.updateServerInfo("lobby", Set.of(767), "localhost", 25570, false);
        List<ServerInfo> servers = database.getAllServers();
        assertEquals(1, servers.size());
        assertEquals(Set.of(767), servers.get(0).getVersion());
        assertEquals("localhost:25570", servers.get(0).getIp() + ":" + servers.get(0).getPort());
        assertFalse(servers.get(0).hasViaVersion());
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void listChecksEachServer(String backend) throws Exception {
        // While this socket stays open, lobby's port accepts connections and lists as ONLINE;
        // other points at the closed port and lists as OFFLINE.
        try (ServerSocket lobby = new ServerSocket(0)) {
            int closed = closedPort();
            start(backend, lobby.getLocalPort()).getDatabaseManager()
                .updateServerInfo("other", Set.of(767), "127.0.0.1", closed, false);

            String list = list();
            assertTrue(list.contains("§6lobby §7- §aONLINE\n§7└ Version: §f[766, 767]\n§7└ Address: §f127.0.0.1:"
                + lobby.getLocalPort() + "\n§7└ ViaVersion: §fYes"), list);
            assertTrue(list.contains("§6other §7- §cOFFLINE\n§7└ Version: §f[767]\n§7└ Address: §f127.0.0.1:"
                + closed + "\n§7└ ViaVersion: §fNo"), list);
        }
    }

    /**
     * SQLite only: deleting the row that start wrote leaves the table empty.
     */
    @Test
    void listOfEmptyTable() throws Exception {
        start(null);
        execute("jdbc:sqlite:" + dir.resolve("VaatiCon/database.db"), "DELETE FROM servers");
        assertEquals("§cNo servers found in the database!\n", list());
    }

    /**
     * Steve's protocol 766 is one that survival accepts. The expected auth value is the same for
     * both backends and for any random port, so it does not depend on the port.
     */
    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void transferStoresCookiesAndMovesPlayer(String backend) throws Exception {
        try (ServerSocket survival = new ServerSocket(0)) {
            Vaaticon plugin = start(backend, 25565);
            plugin.getDatabaseManager().updateServerInfo("survival", Set.of(766), "127.0.0.1", survival.getLocalPort(), true);
            Player player = server.join("Steve 766");

            output.reset();
            assertTrue(plugin.getTransferManager().transferPlayer(player, "survival", Vaaticon.getOwnServer()));
            assertEquals("Steve transferred to 127.0.0.1:" + survival.getLocalPort()
                + " with cookies vaaticon:source=lobby"
                + " vaaticon:auth=7c8ef1097e10fa9a4b116818b7ea118b0916598f0f69a8ba550ddcb09c1edf7e\n", output.toString(UTF_8));
        }
    }

    /**
     * Steve joins with 767, which no target accepts. down is refused as offline and not as
     * incompatible, which shows that the offline check comes before the version check.
     */
    @Test
    void transferRefusals() throws Exception {
        Vaaticon plugin = start("sqlite", 25565);
        TransferManager transfers = plugin.getTransferManager();
        try (ServerSocket survival = new ServerSocket(0)) {
            plugin.getDatabaseManager().updateServerInfo("survival", Set.of(766), "127.0.0.1", survival.getLocalPort(), true);
            plugin.getDatabaseManager().updateServerInfo("down", Set.of(766), "127.0.0.1", closedPort(), true);
            Player player = server.join("Steve 767");

            output.reset();
            assertFalse(transfers.transferPlayer(player, "nowhere", Vaaticon.getOwnServer()));
            assertFalse(transfers.transferPlayer(player, "down", Vaaticon.getOwnServer()));
            assertFalse(transfers.transferPlayer(player, "survival", Vaaticon.getOwnServer()));
            // Refusals are only messages to the player: no transfer line is printed.
            assertEquals("[Steve] §cServer nowhere not found!\n[Steve] §cServer down is offline!\n"
                + "[Steve] §cYour version is not compatible with this server!\n", output.toString(UTF_8));
        }
    }

    /**
     * The copied config must equal the bundled one, and database.db shows that the default backend
     * is SQLite.
     */
    @Test
    void defaultConfigAndHelp() throws Exception {
        start(null);
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), Files.readString(dir.resolve("VaatiCon/config.yml")));
        assertTrue(Files.exists(dir.resolve("VaatiCon/database.db")));
        assertEquals("§6VaatiCon §7- §fVersion 1.0.0\n§7/qreaconnector reload §f- Reload the configuration\n"
            + "§7/qreaconnector list §f- List all available servers\n", run("qreaconnector"));
    }

    /**
     * Alex is not op, so he is refused even with no subcommand: the permission check comes before
     * the help text.
     */
    @Test
    void permissionBeforeHelpAndUnknownSubcommand() throws Exception {
        start(null);
        server.join("Alex 766");
        assertEquals("[Alex] §cYou don't have permission to use this command!\n", run("as Alex qreaconnector"));
        assertEquals("§cUnknown subcommand. Use /qreaconnector for help.\n", run("qreaconnector bogus"));
    }

    /**
     * The console is refused ownversion and selfcheck but gets serverversion. Players need op to
     * pass the permission check.
     */
    @Test
    void versionsOfPlayersAndServer() throws Exception {
        start(null);
        String refused = "§cThis command can only be used by players!\n";
        assertEquals(refused, run("qreaconnector ownversion"));
        assertEquals(refused, run("qreaconnector selfcheck"));
        assertEquals("§a[766, 767]\n", run("qreaconnector serverversion"));

        server.join("Steve 766 op");
        server.join("Old 760 op");
        assertEquals("[Steve] §a766\n", run("as Steve qreaconnector ownversion"));
        assertEquals("[Steve] §atrue\n", run("as Steve qreaconnector selfcheck"));
        // 760 is not in {766, 767}.
        assertEquals("[Old] §afalse\n", run("as Old qreaconnector selfcheck"));
    }

    /**
     * Completions keep the order the completer returns them in. A trailing space makes the
     * argument after list empty, and it gets no completions.
     */
    @Test
    void tabCompletesFirstArgumentByPrefix() throws Exception {
        start(null);
        assertEquals("[serverversion, selfcheck]\n", run("tab qreaconnector s"));
        assertEquals("[]\n", run("tab qreaconnector list "));
    }

    /**
     * With join: false, nothing is logged on a join. After the file is rewritten and reload runs,
     * the next join is logged, so the debug keys are read again from disk.
     */
    @Test
    void reloadAppliesChangedDebugKey() throws Exception {
        start(config("sqlite", 25565, "join: false"));
        assertFalse(run("join Steve 766 vaaticon:source=hub").contains("connected"));

        Files.writeString(dir.resolve("VaatiCon/config.yml"), config("sqlite", 25565, "join: true"));
        assertEquals("§aConfiguration reloaded!\n", run("qreaconnector reload"));
        assertTrue(run("join Alex 766 vaaticon:source=hub").contains("Player Alex connected from server: hub"));
    }

    @Test
    void joinLogsWherePlayerCameFrom() throws Exception {
        start(config("sqlite", 25565, "join: true"));
        assertTrue(run("join Steve 766 vaaticon:source=hub").contains("Player Steve connected from server: hub"));
        // A source cookie whose value is the text null counts as coming from outside, and a join
        // with no cookie logs nothing.
        assertTrue(run("join Bob 766 vaaticon:source=null").contains("Player Bob connected out of Vaaticon"));
        assertFalse(run("join Eve 766").contains("connected"));
    }
}
