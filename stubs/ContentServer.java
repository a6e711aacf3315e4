/*
 * Stand-in for the content server that offers new team packs (the real one cannot be had).
 * A small local HTTP server that speaks the game's content protocol (unity.ContentRequest):
 * a list request (type 2) is answered with the team packs found in DIR, a content request
 * (type 1) with that pack's header and bytes. Every answer is computed from the request and
 * the files; a request it cannot serve gets result -1.
 *
 * Run: java stubs/ContentServer.java PORT DIR
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer
{
    private final File folder;

    ContentServer(File folder)
    {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        ContentServer content = new ContentServer(new File(args[1]));
        server.createContext("/", content::handle);
        server.start();
        System.out.println("content server on port " + server.getAddress().getPort() + ", packs in " + args[1]);
    }

    void handle(HttpExchange exchange) throws IOException
    {
        byte[] body;
        try
        {
            body = answer(new DataInputStream(exchange.getRequestBody()));
        }
        catch (IOException e)
        {
            body = failure();
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    byte[] answer(DataInputStream in) throws IOException
    {
        if (in.readInt() != 0xEA67)
        {
            return failure();
        }
        in.readUTF();           // user id
        in.readInt();           // device id
        in.readInt();           // game id
        in.readUTF();           // language
        in.readInt();           // service type
        String service = in.readUTF();
        int type = in.readInt();
        String id = in.readUTF();
        in.readInt();           // flags
        in.readInt();           // channels
        String source = in.readUTF();
        if (!service.equals("ContentService"))
        {
            return failure();
        }
        if (type == 2 && source.equals("LEAGUES"))
        {
            return list();
        }
        if (type == 1 && !id.isEmpty() && Arrays.asList(packs()).contains(id))
        {
            return content(id, Files.readAllBytes(new File(folder, id).toPath()));
        }
        return failure();
    }

    private String[] packs()
    {
        String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
        if (names == null)
        {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    private void header(DataOutputStream out, int result) throws IOException
    {
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(result);
    }

    private byte[] failure() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        header(new DataOutputStream(bytes), -1);
        return bytes.toByteArray();
    }

    private byte[] list() throws IOException
    {
        String[] ids = packs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, 0);
        out.writeInt(1);                // revision
        out.writeInt(ids.length);
        for (String id : ids)
        {
            byte[] pack = Files.readAllBytes(new File(folder, id).toPath());
            out.writeUTF(id);
            out.writeUTF(packName(pack));
            out.writeUTF(description(pack));
            out.writeInt(pack.length);
            out.writeLong(new File(folder, id).lastModified());
            out.writeUTF("");
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    private byte[] content(String id, byte[] pack) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, 0);
        out.writeInt(0);                // marker: available
        out.writeUTF(packName(pack));
        out.writeUTF("");
        out.writeUTF("LEAGUES");
        out.writeInt(pack.length);
        out.writeLong(new File(folder, id).lastModified());
        out.writeInt(0);                // no properties
        out.writeInt(pack.length);
        out.write(pack);
        return bytes.toByteArray();
    }

    /** The pack name: bytes 0..16 up to the first zero. */
    static String packName(byte[] pack)
    {
        return text(pack, 0, 17);
    }

    /** The team count and the team names (16 bytes at 42 + 360 t). */
    static String description(byte[] pack)
    {
        int teams = pack[17] & 0xff;
        StringBuilder text = new StringBuilder(teams + " teams:");
        for (int t = 0; t < teams; t++)
        {
            text.append(t == 0 ? " " : ", ").append(text(pack, 42 + 360 * t, 16));
        }
        return text.toString();
    }

    private static String text(byte[] data, int offset, int length)
    {
        int end = offset;
        while (end < offset + length && data[end] != 0)
        {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
    }
}
