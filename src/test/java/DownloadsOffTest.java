/*
 * Starts the game from a descriptor copy whose UNITYDEPLOYED value is 3, then checks the Play and
 * Help menus' item counts and the stored text of help entry 34.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Without UNITYDEPLOYED bit 4 the download entries and the download line of help text 34 are hidden. */
public class DownloadsOffTest
{
    @Test
    public void downloadEntriesHidden() throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/game.jad")), "ISO-8859-1");
        Files.write(jad.toPath(), text.replaceAll("UNITYDEPLOYED: \\d+", "UNITYDEPLOYED: 3").getBytes("ISO-8859-1"));
        Game.start(jad.getPath());
        Game.press(Game.FIRE);
        Game.waitFor(0, 10000);
        Game.press(Game.FIRE);
        Game.waitFor(3, 5000);
        // Play shows 6 items; when downloads are on, item 6 is Download, so here it is gone.
        assertEquals(6, Game.get(GameScreen.class, "itemCount"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(0, 5000);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor(28, 5000);
        assertEquals(10, Game.get(GameScreen.class, "itemCount"));
        // text 34 keeps what stands before its last line break
        int offset = GameScreen.getEntry(34, 0);
        // Two bytes, low byte first, give the text's length; & 0xff stops sign extension, so bytes
        // 0x2C, 0x01 give 300.
        int length = GameScreen.menuData[offset] & 0xff | (GameScreen.menuData[offset + 1] & 0xff) << 8;
        String body = new String(GameScreen.menuData, offset + 2, length, "ISO-8859-1");
        assertEquals("Practice, quick match, friendly, cup, league and penalties.", body);
    }
}
