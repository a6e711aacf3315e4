/*
 * Runs the download flow against a local content server process, whose port is written into a
 * temporary copy of the descriptor so the game connects to it. The tests share one game in name
 * order: a ends on the main menu, b ends on the download list, and c starts from that list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Play > Download against the content server stand-in, started on a free local port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest
{
    /**
     * Replaced by each startServer call; stop ends whichever process is current.
     */
    static Process server;
    static int port;

    static void startServer(int requested) throws Exception
    {
        server = new ProcessBuilder("java", "stubs/ContentServer.java", String.valueOf(requested), "stubs/packs").start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The port is the fifth space-separated word of the server's first output line with commas
        // dropped, so a word "51234," gives 51234; readLine blocks until that line appears.
        port = Integer.parseInt(line.split(" ")[4].replace(",", ""));
    }

    @BeforeClass
    public static void start() throws Exception
    {
        startServer(0);
        File jad = File.createTempFile("game", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "ISO-8859-1");
        Files.write(jad.toPath(), text.replaceAll("127.0.0.1:\\d+", "127.0.0.1:" + port).getBytes("ISO-8859-1"));
        Game.start(jad.getPath());
        Game.press(Game.FIRE);
        Game.waitFor(0, 10000);
    }

    @AfterClass
    public static void stop()
    {
        server.destroy();
    }

    /** Main > Play > Download (last item) > connect; returns when the list or the error shows. */
    static void openDownload(int expected) throws Exception
    {
        // Menu 30's left soft key connects; expected is 32 for the list or 33 for the error.
        Game.choosePlay(6, 30);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(expected, 10000);
    }

    @Test
    public void a_packListedDownloadedAndStored() throws Exception
    {
        openDownload(32);
        assertEquals("Legends", ((String[]) Game.object(GameScreen.class, "downloadNames"))[0]);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(31, 10000);
        byte[] pack = Files.readAllBytes(Paths.get("stubs/packs/legends.pack"));
        assertArrayEquals(pack, GameScreen.contentManager.loadContent(1));
        assertEquals(1, GameScreen.contentManager.getVersion());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(3, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 5000);
    }

    @Test
    public void b_absentServerShowsTheErrorAndALaterTryWorks() throws Exception
    {
        server.destroy();
        // Waiting for the process to end frees the port before the game connects.
        server.waitFor();
        openDownload(33);
        assertEquals(1, GameScreen.contentManager.getStatus());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(30, 5000);
        // The old port, since the descriptor was written with it at start.
        startServer(port);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(32, 10000);
    }

    static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void c_cutTransferShowsTheErrorAndKeepsTheStoredPack() throws Exception
    {
        // On the game's port a relay passes the stand-in's answers on, a pack's 100 bytes short.
        server.destroy();
        server.waitFor();
        // The relay takes the old port, the one the descriptor names, before startServer
        // overwrites port with the new server's.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        startServer(0);
        relay.createContext("/", exchange -> {
            // port is read on each request, so this reaches the server started above.
            HttpURLConnection stand = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
            stand.setDoOutput(true);
            stand.getOutputStream().write(readAll(exchange.getRequestBody()));
            byte[] answer = readAll(stand.getInputStream());
            // Answers over 1000 bytes lose their last 100, e.g. 5000 go out as 4900 with a
            // matching length; shorter answers pass whole.
            int length = answer.length > 1000 ? answer.length - 100 : answer.length;
            exchange.sendResponseHeaders(200, length);
            exchange.getResponseBody().write(answer, 0, length);
            exchange.close();
        });
        relay.start();
        try
        {
            Game.press(Game.LEFT_SOFT);
            Game.waitFor(36, 5000);
            Game.press(Game.LEFT_SOFT);
            Game.waitFor(33, 10000);
            assertEquals(3, GameScreen.contentManager.getStatus());
            // The pack stored by a survives the cut transfer.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/packs/legends.pack")), GameScreen.contentManager.loadContent(1));
        }
        finally
        {
            // In finally, so the port is freed even when an assertion fails.
            relay.stop(0);
        }
    }
}
