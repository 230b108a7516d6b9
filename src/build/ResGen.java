// ResGen: writes every resource the game loads (packs, placeholder PNGs, silent MIDI, texts) into the given folder.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the data folder in one run of main, whose only argument is the output directory. Packs
 * are built by pack from byte arrays: font tables for the font packs, images from png, one shared
 * silent MIDI for sound, and one string table per language from texts. Lone images such as s.dat
 * and 2.dat to 13.dat are written bare, with no pack header.
 */
public class ResGen {
    static final String[] LANGUAGES = {"EN", "DE", "FR", "IT", "PT", "ES"};
    // Font entries: mode (0 none, 1 system font, 2 + 3x5 digits), 3x5 pitch, spacing, frames, animations, (steps, ticks)...
    // res.dat 1 icons and cursor (slot 0), 3 awards (2), 5 sums (5), 7 notes and rows (8), 9 main text (6, 7),
    // 11 message box (9), 13 buttons (1); fntp.dat 0 cell digits (4); win.dat 2 x language (3)
    static final byte[] ICONS = {0, 0, 0, 59, 8, 4, 2, 3, 1, 3, 1, 3, 1, 3, 2, 3, 2, 4, 2, 4, 2};
    /**
     * Same layout as ICONS: no mode, pitch or spacing, then 3 frames and 3 animations, each of 4
     * steps at 2 ticks; Font.load reads the animation count from byte 4 and the pairs from byte 5
     * on.
     */
    static final byte[] AWARDS = {0, 0, 0, 3, 3, 4, 2, 4, 2, 4, 2};
    /**
     * Mode 2 turns on the 3x5 digits with a 6 px line pitch and spacing 1, followed by zero frames
     * and zero animations.
     */
    static final byte[] SMALL = {2, 6, 1, 0, 0};
    static final byte[] TEXT = {2, 10, 1, 0, 0};
    /**
     * System font only; the pitch byte does not matter here because Font lays out system text at
     * 10 px.
     */
    static final byte[] PLAIN = {1, 0, 1, 0, 0};
    static final byte[] BUTTONS = {0, 0, 0, 6, 6, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4, 2, 4};
    static final byte[] WIN = {0, 0, 0, 1, 1, 8, 2};
    /**
     * An empty entry: its start and end offsets in the pack header are equal.
     */
    static final byte[] NONE = {};
    // Format 0, one track, 96 ticks per quarter; the track is a quarter-note rest, then end of track
    static final byte[] SILENCE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};

    static Path textDir;

    public static void main(String[] args) throws Exception {
        // Must be set before texts runs; resolving a sibling of the code source puts the text
        // folder beside the class folder or jar.
        textDir = Path.of(ResGen.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("text");
        Path out = Path.of(args[0]);
        Files.createDirectories(out);
        // A fully transparent 132x176 image, used as entry 0 of res.dat.
        byte[] clear = png(132, 176, -1);
        // Entry 0 the splash; entries 2-12 (the lost art) stay empty to keep the indices
        pack(out, "res.dat", clear, ICONS, NONE, AWARDS, NONE, SMALL, NONE, SMALL, NONE, TEXT, NONE, PLAIN, NONE, BUTTONS);
        pack(out, "fntp.dat", PLAIN);
        // Six WIN tables sit at the even entries 0 to 10, one per LANGUAGES entry, with empty odd
        // entries between them.
        pack(out, "win.dat", WIN, NONE, WIN, NONE, WIN, NONE, WIN, NONE, WIN, NONE, WIN);
        byte[] banner = png(132, 40, -1);
        pack(out, "IGP.dat", banner, banner, banner);
        byte[][] sounds = new byte[11][];
        // All eleven entries share the one SILENCE array; pack only reads from it.
        Arrays.fill(sounds, SILENCE);
        pack(out, "sound.dat", sounds);
        byte[][] texts = new byte[LANGUAGES.length][];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = texts(LANGUAGES[i]);
        }
        pack(out, "text.dat", texts);
        Files.write(out.resolve("s.dat"), png(132, 176, 0xBC4200));
        byte[] white = png(132, 176, 0xFFFFFF);
        for (int i = 2; i <= 13; i++) {
            Files.write(out.resolve(i + ".dat"), white);
        }
    }

    // u16 LE count N, N x u32 LE offsets from the end of the header, then the data; the last offset
    // closes the last entry, so N = entries + 1
    static void pack(Path out, String name, byte[]... entries) throws IOException {
        // Two bytes hold the count, then there is one 4-byte offset per entry plus a closing one.
        // Example: entries of 3 and 5 bytes give count 3 and offsets 0, 3, 8, so the header is 14
        // bytes and the data follows it.
        ByteBuffer header = ByteBuffer.allocate(2 + 4 * (entries.length + 1)).order(ByteOrder.LITTLE_ENDIAN);
        header.putShort((short) (entries.length + 1));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] entry : entries) {
            // Each entry's offset is the data length before that entry is appended.
            header.putInt(data.size());
            data.write(entry);
        }
        header.putInt(data.size());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(header.array());
        data.writeTo(file);
        Files.write(out.resolve(name), file.toByteArray());
    }

    // Count byte, then each string as writeUTF; line n of text/XX.txt is string n ('\n' escaped)
    static byte[] texts(String language) throws IOException {
        List<String> lines = Files.readAllLines(textDir.resolve(language + ".txt"), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(lines.size());
        for (String line : lines) {
            // A literal backslash-n pair in the file becomes a real newline; writeUTF then writes
            // a 2-byte length followed by modified UTF-8.
            data.writeUTF(line.replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    // Blank PNG: rgb -1 = fully transparent, else opaque in that colour
    static byte[] png(int w, int h, int rgb) throws IOException {
        // ARGB pixels start at 0, which is fully transparent, so the fill loop is skipped for -1;
        // an RGB image needs every pixel set.
        BufferedImage image = new BufferedImage(w, h, rgb < 0 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int i = 0; rgb >= 0 && i < w * h; i++) {
            image.setRGB(i % w, i / w, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
