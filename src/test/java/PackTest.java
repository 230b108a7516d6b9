// PackTest: every generated resource reads back through GameCanvas's own pack functions, loaded as the emulator loads them.
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.lang.invoke.*;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameCanvas is loaded through the emulator's loader and its public static pack functions are
 * called directly, so each pack's table is checked as well as the bytes that come out.
 */
public class PackTest {
    static ClassLoader loader;
    static Class<?> game;
    static MethodHandle init;
    static MethodHandle readAll;

    // Method handles: after a few Method.invoke calls the emulator's loader fails on JDK accessor classes
    @BeforeClass
    public static void setUp() throws Exception {
        loader = MidpTestSupport.loader();
        game = loader.loadClass("GameCanvas");
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // packInit takes a resource path and returns whether the pack opened; packReadAll takes an
        // entry index and returns its bytes; publicLookup finds them only if both are public
        // static.
        init = lookup.findStatic(game, "packInit", MethodType.methodType(boolean.class, String.class));
        readAll = lookup.findStatic(game, "packReadAll", MethodType.methodType(byte[].class, int.class));
    }

    // Opens the pack, checks count, offsets and sizes, returns entry i
    static byte[] entry(String pack, int count, int i) throws Throwable {
        // Every size must equal the gap to the next offset, and the last size must be 0: for
        // example, count 3 with offsets 0, 40, 100 needs sizes 40, 60, 0.
        assertTrue((boolean) init.invoke(pack));
        assertEquals(count, game.getField("packCount").getInt(null));
        int[] offsets = (int[]) game.getField("packOffsets").get(null);
        int[] sizes = (int[]) game.getField("packSizes").get(null);
        for (int k = 1; k < count; k++) {
            assertEquals(offsets[k] - offsets[k - 1], sizes[k - 1]);
        }
        assertEquals(0, sizes[count - 1]);
        return (byte[]) readAll.invoke(i);
    }

    static int height(byte[] png) {
        // The bytes are decoded by the emulator's Image, so an entry that is not a readable
        // picture throws here.
        return Image.createImage(png, 0, png.length).getHeight();
    }

    @Test
    public void packsAndImages() throws Throwable {
        assertEquals(176, height(entry("/res.dat", 15, 0)));
        // Entry 4 of res.dat is empty and must still read as a zero-length array.
        assertEquals(0, entry("/res.dat", 15, 4).length);
        entry("/fntp.dat", 2, 0);
        entry("/win.dat", 12, 10);
        assertEquals(40, height(entry("/IGP.dat", 4, 2)));
        entry("/sound.dat", 12, 10);
        // Resource 1 is s.dat and resources 2 to 13 are 2.dat to 13.dat, read from the loader
        // rather than a pack; each must have 132 × 176 pixels, compared as a product.
        for (int i = 1; i <= 13; i++) {
            Image image = Image.createImage(loader.getResourceAsStream((i == 1 ? "s" : "" + i) + ".dat"));
            assertEquals(132 * 176, image.getWidth() * image.getHeight());
        }
    }

    // A phone's stream may give fewer bytes than asked at each read or skip: entries still come whole
    @Test
    public void shortReads() throws Throwable {
        // Entries 3 and 5 are first read through the normal stream, so they can be compared with
        // what comes back through the limited one.
        byte[] three = entry("/text.dat", 7, 3);
        byte[] five = entry("/text.dat", 7, 5);
        assertTrue((boolean) init.invoke(new String("/text.dat")));
        java.lang.reflect.Field stream = game.getField("resourceStream");
        // The pack's open stream is wrapped so each read or skip handles at most 100 bytes;
        // packReadAll must go on through the partial results to return the same whole entries.
        stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 100));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 100));
            }
        });
        assertArrayEquals(three, (byte[]) readAll.invoke(3));
        assertArrayEquals(five, (byte[]) readAll.invoke(5));
    }

    @Test
    public void texts() throws Throwable {
        for (int language = 5; language >= 0; language--) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(entry("/text.dat", 7, language)));
            // read() returns the count as an unsigned byte, so 215 strings fit, where readByte
            // would give -41 and a negative array size.
            String[] texts = new String[in.read()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            assertEquals(215, texts.length);
            // Nothing may be left after the last string, so the count and the entry's size must
            // match exactly.
            assertEquals(0, in.available());
            // The '^' in text 102 must come after its first character, because indexOf returning 0
            // fails the check.
            assertTrue(texts[165].contains("$") && texts[180].contains("#") && texts[102].indexOf('^') > 0);
        }
    }
}
