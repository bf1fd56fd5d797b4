/*
 * Loads the plug-in jar named by the jar system property into a BukkitServer that runs in this
 * JVM, and checks what it prints. Each test gets a fresh temp plugins folder. start points
 * adbolt.url at the Hosts ad service and swaps System.out for a buffer, which await polls for
 * expected text. Tests write config.yml through Hosts, then load, drive players with server.run
 * lines, and read the shared Adbolt through Adbolt.getMe(). stop must disable the plug-in so the
 * next test can load it again.
 */
package com.github.dordevik.adbolt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dordevik.adbolt.loaders.BukkitLoader;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.bukkit.BukkitServer;

/**
 * Runs the built jar in the Bukkit server stand-in, in this JVM, as its start command does. The
 * jar's loader shares this JVM's Adbolt, so each test leaves it unloaded.
 */
class BukkitIT {
    /**
     * Matches the first ID that Hosts gives the ad service, which verify numbers 1, hence the
     * "ServerID#: 1" awaited below.
     */
    private static final String KNOWN_ID = "bukkit-id";
    private static final PrintStream STDOUT = System.out;
    /**
     * Collects all that the plug-in, the console and players print, since BukkitServer sends every
     * message to System.out; JUnit makes a new instance per test, so each test starts empty.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private File dataFolder;
    private BukkitServer server;

    @BeforeEach
    void start() throws Exception {
        // Adbolt reads it once, when it first pings.
        System.setProperty("adbolt.url", Hosts.URL);
        // Autoflush pushes each println into out at once, so await sees a line as soon as a
        // plug-in thread prints it.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // The data folder is plugins/adbolt because BukkitServer.load names it after the
        // plugin.yml name, which the "Disabling adbolt" lines show is adbolt.
        File plugins = new File(Files.createTempDirectory("bukkit").toFile(), "plugins");
        dataFolder = new File(plugins, "adbolt");
        server = new BukkitServer(plugins);
    }

    @AfterEach
    void stop() {
        // Disables any plug-in still enabled, so Adbolt's onDisable unloads the shared instance
        // before the next test.
        server.stop();
        System.setOut(STDOUT);
        STDOUT.print(output());
    }

    private String output() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private void await(String text) throws InterruptedException {
        Hosts.await(this::output, text);
    }

    /**
     * A null serverId leaves config.yml as the test wrote it, or absent. BukkitServer's
     * URLClassLoader asks this test's class loader first, so the jar uses the same Adbolt class
     * that Adbolt.getMe() reaches here.
     */
    private JavaPlugin load(String serverId) throws Exception {
        if (serverId != null)
            Hosts.writeConfig(dataFolder, serverId);
        return server.load(new File(System.getProperty("jar")));
    }

    @Test
    void enableVerifiesAndAddsMissingSettings() throws Exception {
        // Only server-id is set; the asserts below show that enabling writes adsInConsole false
        // and silentAdTimer true into the file.
        Hosts.writeConfigText(dataFolder, "server-id: '" + KNOWN_ID + "'\n");
        load(null);
        await("Success! ServerID#: 1 | Ping: ");
        assertTrue(Hosts.readConfig(dataFolder).contains("adsInConsole: false"));
        assertTrue(Hosts.readConfig(dataFolder).contains("silentAdTimer: true"));
    }

    @Test
    void mistakenServerIdDisables() throws Exception {
        // With no config.yml, saveDefaultConfig copies the jar's own, whose placeholder ID is
        // asserted below and makes the plug-in disable itself.
        load(null);
        await("Please enter your server ID");
        await("Disabling adbolt");
        assertTrue(Hosts.readConfig(dataFolder).contains("server-id: '<ID from client panel>'"));

        // Clears earlier output, or await would match the previous round's messages at once.
        out.reset();
        load("unknown-id");
        await("Invalid serverID");
        await("Disabling adbolt");

        out.reset();
        Hosts.writeConfigText(dataFolder, "adsInConsole: false\n");
        load(null);
        await("Please enter your server ID");
    }

    @Test
    void adReachesOnlinePlayersWithoutExempt() throws Exception {
        load(KNOWN_ID);
        server.run("join alice");
        // bob holds adbolt.exempt, so the ad must reach only alice and the count is 1.
        server.run("join bob adbolt.exempt");
        await("Displayed ad to 1 players!");
        assertTrue(output().contains("[alice] \u00A7"));
        assertTrue(output().contains("http://example.com/"));
        assertFalse(output().contains("[bob]"));
    }

    @Test
    void adstatsAnswersTheSender() throws Exception {
        load(KNOWN_ID);
        server.run("join alice");
        server.run("as alice adstats");
        await("[alice] Ads shown: ");
    }

    @Test
    void disableUnloadsAndAdboltLoadsAgain() throws Exception {
        JavaPlugin plugin = load(KNOWN_ID);
        await("Success!");
        server.disablePlugin(plugin);
        // After onDisable the shared Adbolt reports "nill" as its number.
        assertEquals("nill", Adbolt.getMe().getServerIDNumber());
        Thread.sleep(500);
        assertFalse(pollRunning(), "The poll thread outlived the unload");

        out.reset();
        load(KNOWN_ID);
        await("Success!");
    }

    /**
     * Looks through every live thread's stack for a frame in Adbolt$1, the class that the failure
     * message above takes as the poll thread.
     */
    private static boolean pollRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(Adbolt.class.getName() + "$1"))
                    return true;
        return false;
    }

    @Test
    void onlyOneLoaderAtATime() throws Exception {
        load(KNOWN_ID);
        await("Success!");
        // A second plug-in instance from a new class loader; it finds the shared Adbolt already
        // running and is disabled.
        load(KNOWN_ID);
        await("Adbolt is already running!");
        // The second loader was disabled, and could not unload the first.
        assertEquals("1", Adbolt.getMe().getServerIDNumber());
    }

    @Test
    void pingOutcomes() throws Exception {
        Hosts.stopAdService();
        try {
            load(KNOWN_ID);
            await("Unable to connect to adbolt");
            // Restarts on the same port, because adbolt.url was fixed to it at the first ping.
            Hosts.startAdService(Hosts.PORT);
            // The failed load left no loader behind.
            load(KNOWN_ID);
            await("Success!");

            Hosts.stopAdService();
            assertEquals(Result.Status.FAILEDTOCONNECT, Adbolt.getMe().pingAB(Adbolt.PingTarget.STATS).getStatus());
            assertEquals(Result.Status.FAILEDTOREAD, stats("<html>Not JSON</html>"));
            await("Unable to read adbolt's response!");
            // A successful reply whose contents are "-1", as AdService sends for an unknown server
            // number, is classed ADBOLTSERVERERROR.
            assertEquals(Result.Status.ADBOLTSERVERERROR, stats("{\"success\": true, \"contents\": \"-1\"}"));
        } finally {
            Hosts.startAdService(Hosts.PORT);
        }
    }

    /** Asks for stats from a service that answers every request with the given body. */
    private Result.Status stats(String body) throws Exception {
        // Binds the port that adbolt.url names, free because the real service was stopped first.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", Hosts.PORT), 0);
        fake.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        fake.start();
        try {
            return Adbolt.getMe().pingAB(Adbolt.PingTarget.STATS).getStatus();
        } finally {
            fake.stop(0);
        }
    }

    @Test
    void adInfoSplitsTheReply() throws Exception {
        load(KNOWN_ID);
        await("Success!");
        Result result = new Result(Adbolt.PingTarget.REQUEST).setContent("&eBuy gems! &bhttp://example.com/gems");
        AdInfo ad = new AdInfo(result);
        assertEquals("&eBuy gems! ", ad.getAd());
        assertEquals("&b", ad.getUrlColor());
        assertEquals("http://example.com/gems", ad.getUrl().toString());

        // setContent returns the same Result, so each case reuses it; a port that is not a number
        // gives a null URL and a logged error.
        assertNull(new AdInfo(result.setContent("&eBuy gems! &bhttp://example.com:gems")).getUrl());
        await("Unable to read adURL!");

        assertEquals("https://example.com/gems", new AdInfo(result.setContent("&eBuy gems! &bhttps://example.com/gems")).getUrl().toString());
        AdInfo plain = new AdInfo(result.setContent("&eBuy gems!"));
        assertEquals("&eBuy gems!", plain.getAd());
        assertNull(plain.getUrl());
    }

    @Test
    void tellPlayerAndPrintSettings() throws Exception {
        BukkitLoader loader = (BukkitLoader) load(KNOWN_ID);
        await("Success!");
        server.run("join alice");
        loader.tellPlayer(server.getOnlinePlayers().iterator().next().getUniqueId(), "&aHello");
        await("[alice] \u00A7aHello");
        Adbolt.getMe().printSettings();
        await("publisherID : " + KNOWN_ID);
    }
}
