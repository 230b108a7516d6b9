// MidpTestSupport: headless MicroEmulator for tests (device, game classes as the emulator loads them, keys, screen).
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.*;
import org.microemu.device.j2se.*;

public final class MidpTestSupport {
    /**
     * Shared by every test and built once in loader(); press and screen read it.
     */
    static EmulatorContext context;
    static Common common;
    /**
     * Last URL the game passed to platformRequest; volatile so a test thread sees a value written
     * on another thread.
     */
    static volatile String requestedUrl;

    // A fresh copy of the game classes as the emulator rewrites them, so the game's
    // String.class.getResourceAsStream works (null on a plain JDK 9+); the emulator is set up once
    static synchronized ClassLoader loader() throws Exception {
        // The method is synchronized, so tests that call it at once still build a single emulator.
        if (common == null) {
            context = new EmulatorContext() {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) {
                    // Resources resolve through the current MIDlet's class, and so through the
                    // game's own class loader.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // As the real emulator's window: it shows the URL and returns false (the MIDlet need not exit)
                public boolean platformRequest(String url) {
                    requestedUrl = url;
                    return false;
                }
            };
            common = new Common(context);
            // --rms memory keeps record stores in memory, -d names the device description, and
            // --propertiesjad gives the application properties file.
            common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "-d", "kakuro-plain/device.xml",
                    "--propertiesjad", "src/main/jad/kakuro.jad")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
            // The application properties, as the emulator's initMIDlet reads --propertiesjad for a MIDlet
            // started by class name (the tests start it by hand)
            Method readJad = Common.class.getDeclaredMethod("loadJadProperties", String.class);
            Field jadUrl = Common.class.getDeclaredField("propertiesJad");
            Field jad = Common.class.getDeclaredField("jad");
            readJad.setAccessible(true);
            jadUrl.setAccessible(true);
            jad.setAccessible(true);
            // loadJadProperties is static, hence the null target; its result becomes Common's jad.
            jad.set(common, readJad.invoke(null, jadUrl.get(common)));
        }
        // A new loader on every call, so each launch gets its own copy of the game's static state.
        Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
        create.setAccessible(true);
        MIDletClassLoader loader = (MIDletClassLoader) create.invoke(common, false);
        loader.addClassURL("GloftPKKR");
        return loader;
    }

    // A first run: no record stores
    static MIDlet start() throws Exception {
        ClassLoader loader = loader();
        // The stores are deleted after the loader is set up and before the MIDlet is built, so the
        // game finds none.
        MIDletBridge.getRecordStoreManager().deleteStores();
        return launch(loader);
    }

    // A restart once the MIDlet has ended (notifyDestroyed): fresh game classes in a new context, record stores kept
    static MIDlet restart() throws Exception {
        // The ended MIDlet's context is cleared from this thread before the new MIDlet is built.
        MIDletBridge.setThreadMIDletContext(null);
        return launch(loader());
    }

    private static MIDlet launch(ClassLoader loader) throws Exception {
        MIDlet midlet = (MIDlet) loader.loadClass("GloftPKKR").getDeclaredConstructor().newInstance();
        // The constructor runs inside the new loader, then startApp is called through the bridge,
        // as the platform would call it.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        return midlet;
    }

    // Waits until the events queued so far have been handled
    static void flush(MIDlet midlet) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once they are
        // handled; after 5 s the wait gives up without failing.
        Display.getDisplay(midlet).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    static void press(MIDlet midlet, ButtonName name) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) context.getDeviceInputMethod();
        // Press and release together make one key; '\0' passes no character with it.
        input.buttonPressed(J2SEDeviceButtonsHelper.getButton(name), '\0');
        input.buttonReleased(J2SEDeviceButtonsHelper.getButton(name), '\0');
        flush(midlet);
    }

    static BufferedImage screen() {
        // The display image is a J2SEMutableImage, and its AWT image holds the current screen.
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }
}
