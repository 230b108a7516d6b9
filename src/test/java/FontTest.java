// FontTest: carets break lines (^^ one break, ^^^^ a break and a blank line) in a 3x5 digit Font loaded from res.dat.
import static java.lang.invoke.MethodType.methodType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.*;
import org.junit.Test;

public class FontTest {
    @Test
    public void caretsBreakLines() throws Throwable {
        // Loaded through the emulator's class loader so that Font's resource read works, as
        // MidpTestSupport.loader explains.
        Class<?> font = MidpTestSupport.loader().loadClass("Font");
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Object sums = lookup.findConstructor(font, methodType(void.class)).invoke();
        lookup.findVirtual(font, "load", methodType(void.class, String.class, int.class)).invoke(sums, "/res.dat", 5);
        MethodHandle stringWidth = lookup.findVirtual(font, "stringWidth", methodType(int.class, String.class));
        int width = (int) stringWidth.invoke(sums, "23");
        // height is static, and each stringWidth call sets it to one pitch per line of the text,
        // so it is read after every call and the first call gives the one-line pitch.
        int pitch = font.getField("height").getInt(null);
        assertTrue(pitch > 0);
        // the width is the widest line's
        assertEquals(width, (int) stringWidth.invoke(sums, "1^^23"));
        assertEquals(2 * pitch, font.getField("height").getInt(null));
        assertEquals(width, (int) stringWidth.invoke(sums, "23^^^^1"));
        assertEquals(3 * pitch, font.getField("height").getInt(null));
    }
}
