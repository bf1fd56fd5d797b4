/*
 * Copies the plug-in jar into a fresh temp folder's plugins directory and runs BungeeProxy from
 * the stubs jar as a child java process there, with adbolt.url set to the Hosts ad service. A
 * reader thread copies the process's merged output into out. type sends console lines to its
 * input, and await polls out for expected text. A test may restart the proxy, each start replacing
 * proxy; stop kills the last one and echoes the output.
 */
package com.github.dordevik.adbolt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the built jar in the BungeeCord proxy stand-in, a child process typed into as its start
 * command is. The plug-in's classes are on no class path of the proxy's: the jar is in its plugins folder.
 */
class BungeeIT {
    /**
     * A StringBuffer because the reader thread appends while the test thread reads it in await.
     */
    private final StringBuffer out = new StringBuffer();
    private File folder, dataFolder;
    private Process proxy;

    @BeforeEach
    void copyJar() throws Exception {
        folder = Files.createTempDirectory("bungee").toFile();
        dataFolder = new File(folder, "plugins/adbolt");
        new File(folder, "plugins").mkdirs();
        Files.copy(new File(System.getProperty("jar")).toPath(), new File(folder, "plugins/adbolt.jar").toPath());
    }

    @AfterEach
    void stop() {
        proxy.destroy();
        System.out.print(out);
    }

    private void start(String serverId) throws Exception {
        if (serverId != null)
            Hosts.writeConfig(dataFolder, serverId);
        String stubs = null;
        // Finds the stubs jar on the test class path by its file name. The child's class path
        // holds only that jar, so the plug-in's classes can come only from plugins/adbolt.jar.
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            if (new File(path).getName().startsWith("stubs-"))
                stubs = path;
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Dadbolt.url=" + Hosts.URL, "-cp", stubs,
                "standin.bungee.BungeeProxy", "lobby", "hub"));
        // The working directory makes the proxy's relative plugins folder this test's folder;
        // stderr is merged so stack traces reach out too.
        proxy = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(proxy.getInputStream(), StandardCharsets.UTF_8));
        new Thread(() -> lines.lines().forEach(line -> out.append(line).append('\n'))).start();
    }

    private void type(String... lines) throws Exception {
        OutputStream in = proxy.getOutputStream();
        for (String line : lines)
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        // Without the flush the lines could stay buffered and the proxy would never read them.
        in.flush();
    }

    private void await(String text) throws InterruptedException {
        Hosts.await(out::toString, text);
    }

    @Test
    void firstStartCopiesConfigAndKnownIdLoads() throws Exception {
        start(null);
        await("Please enter your server ID");
        assertTrue(Hosts.readConfig(dataFolder).contains("noAdServers: []"));
        // Killed so that the next start runs a fresh process that reads the rewritten config.
        proxy.destroy();

        // An unquoted ID is read as a number, and is still sent to be verified.
        Hosts.writeConfigText(dataFolder, "server-id: 12345\n");
        start(null);
        await("Invalid serverID");
        proxy.destroy();

        // bungee-id is the second ID that Hosts registers, so verify numbers it 2.
        start("bungee-id");
        await("Success! ServerID#: 2 | Ping: ");
    }

    @Test
    void adReachesPlayersOffNoAdServersWithoutExempt() throws Exception {
        // A config without adsInConsole and silentAdTimer: both take their defaults.
        Hosts.writeConfigText(dataFolder, "server-id: 'bungee-id'\nnoAdServers: [hub]\n");
        start(null);
        await("Success!");
        // bob is on hub, which noAdServers lists, and carol holds adbolt.exempt, leaving only
        // alice.
        type("join alice lobby", "join bob hub", "join carol lobby adbolt.exempt");
        await("Displayed ad to 1 players!");
        assertTrue(out.toString().matches("(?s).*\\[alice] [^\n]*http://example\\.com/\\w+ \\[click: http://example\\.com/.*"));
        assertFalse(out.toString().contains("[bob]"));
        assertFalse(out.toString().contains("[carol]"));
    }

    @Test
    void adstatsNeedsThePermission() throws Exception {
        start("bungee-id");
        await("Success!");
        // eve's adstats is typed before dave's, so once dave's reply appears, any reply to eve
        // would already be in out.
        type("join dave lobby adbolt.adstats", "join eve lobby", "as eve adstats", "as dave adstats");
        await("[dave] Ads shown: ");
        assertFalse(out.toString().contains("[eve] Ads shown"));
    }
}
