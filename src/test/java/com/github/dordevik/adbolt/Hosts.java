package com.github.dordevik.adbolt;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;
import standin.AdService;

/** The ad service stand-in that every test's host reaches through adbolt.url, and waiting on a host's output. */
final class Hosts {
    /** Publisher IDs that the service knows: Bukkit's tests use the first, BungeeCord's the second. */
    private static final String[] IDS = {"bukkit-id", "bungee-id"};
    private static HttpServer adService = startAdService(0);
    static final int PORT = adService.getAddress().getPort();
    static final String URL = "http://127.0.0.1:" + PORT;

    private Hosts() {}

    static HttpServer startAdService(int port) {
        try {
            return adService = AdService.start(port, IDS);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static void stopAdService() {
        adService.stop(0);
    }

    /** A full config.yml, as both loaders read it, that sets no ads on the server "hub". */
    static void writeConfig(File dataFolder, String serverId) throws IOException {
        writeConfigText(dataFolder, "server-id: '" + serverId + "'\nadsInConsole: false\nsilentAdTimer: true\nnoAdServers: [hub]\n");
    }

    static void writeConfigText(File dataFolder, String config) throws IOException {
        dataFolder.mkdirs();
        Files.write(new File(dataFolder, "config.yml").toPath(), config.getBytes(StandardCharsets.UTF_8));
    }

    static String readConfig(File dataFolder) throws IOException {
        return new String(Files.readAllBytes(new File(dataFolder, "config.yml").toPath()), StandardCharsets.UTF_8);
    }

    /** Waits up to 45 s, longer than the 30 s before the first ad poll, for the text to be printed. */
    static void await(Supplier<String> output, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 45000; !output.get().contains(text); Thread.sleep(100))
            if (System.currentTimeMillis() > end)
                fail("Not printed: " + text + "\nOutput:\n" + output.get());
    }
}
