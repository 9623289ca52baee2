import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet inside MicroEmulator 2.0.4 in this JVM, as org.microemu.app.Headless does
 * (no window), started the way the README starts it: by class name, with the MIDlet attributes
 * from target/classes/META-INF/MANIFEST.MF as the JAD (--propertiesjad) and record stores in files.
 *
 * <p>The MIDlet's classes are loaded by MicroEmulator's MIDletClassLoader (which rewrites
 * Class.getResourceAsStream, System.getProperty, new Thread, ...), NOT by the test's class loader:
 * never reference ChessMIDlet or GameCanvas directly from a test (that would be a second copy with
 * its own static fields); read them through {@link #get} and {@link #call}.
 *
 * <p>Keys go through the device's input method on the AWT event thread, as the Swing window sends
 * them: number keys and the navigation keys reach Canvas.keyPressed/keyReleased on MicroEmulator's
 * event thread; a soft key that holds a Command calls the CommandListener (on the AWT thread).
 *
 * <p>One emulator per JVM (surefire forks one JVM per test class), with its own home folder, so
 * every test class starts with no record stores; they persist across {@link #restart()}.
 */
public final class MidletHarness {
    /** Key codes of MicroEmulator's default device (org.microemu.device.impl.ButtonDetaultDeviceKeyCodes). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * get and call use this class when the name has no "Class." prefix.
     */
    public static final String CANVAS = "GameCanvas";

    private static final File HOME;
    private static Common common;
    /**
     * The context MicroEmulator builds its device from. The NoUi display component means no window
     * is opened.
     */
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            // Resources go through the current MIDlet's class, so its MIDletClassLoader finds them
            // in the MIDlet's classes.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    static {
        try {
            // Each JVM gets a new folder under midlet.tmp (or java.io.tmpdir), so no record stores
            // are left over from another run.
            File base = new File(System.getProperty("midlet.tmp", System.getProperty("java.io.tmpdir")));
            base.mkdirs();
            HOME = Files.createTempDirectory(base.toPath(), "home-").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // MicroEmulator keeps its files (record stores: .microemulator/suite-<name>/*.rs) under user.home.
        System.setProperty("user.home", HOME.getAbsolutePath());
    }

    private final MIDlet midlet;
    private final MIDletAccess access;

    private MidletHarness(MIDlet midlet) {
        this.midlet = midlet;
        this.access = MIDletBridge.getMIDletAccess(midlet);
    }

    /** Starts the MIDlet (constructor and startApp run on the calling thread, as in MicroEmulator's main). */
    public static synchronized MidletHarness start() {
        // Common is set up once per JVM. Later starts and restarts reuse it.
        if (common == null) {
            String classes = System.getProperty("midlet.classes", "target/classes");
            // "--rms file" keeps record stores in files under HOME, so they survive a restart.
            List<String> args = new ArrayList<>(Arrays.asList("--rms", "file", "--propertiesjad",
                    new File(classes, "META-INF/MANIFEST.MF").getAbsolutePath(),
                    System.getProperty("midlet.class", "ChessMIDlet")));
            common = new Common(CONTEXT);
            common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true); // a new MIDletClassLoader each time: fresh static fields
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Comparing with the MIDlet current before the start catches a failed start that left the
        // old one current.
        if (m == null || m == before || !m.getClass().getName().equals(System.getProperty("midlet.class", "ChessMIDlet"))) {
            throw new IllegalStateException("the MIDlet did not start (MicroEmulator's log is in the test's output): " + m);
        }
        return new MidletHarness(m);
    }

    /** Destroys this MIDlet (if still running) and starts a new instance; record stores are kept. */
    public MidletHarness restart() {
        if (!isDestroyed()) {
            destroy(10_000);
        }
        return start();
    }

    // ---- classes, instances, static fields ------------------------------------------------------

    public MIDlet midlet() { return midlet; }

    public ClassLoader loader() { return midlet.getClass().getClassLoader(); }

    /** A class of the MIDlet as MicroEmulator loaded it. */
    public Class<?> cls(String name) {
        try {
            // The class is initialized in the MIDlet's loader, so its static fields are the ones
            // the running game uses.
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A static field of GameCanvas, or "Class.field" for another class. */
    public Object get(String field) {
        try {
            // A null target works only for static fields.
            return field(field).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String field) { return ((Number) get(field)).intValue(); }
    public long getLong(String field) { return ((Number) get(field)).longValue(); }
    public boolean getBool(String field) { return (Boolean) get(field); }
    public String getString(String field) { return (String) get(field); }

    /** Element i of a static array field (any element type). */
    public Object getArray(String field, int i) { return Array.get(get(field), i); }

    /** A copy of a static int[] (or byte[]/short[]/char[]) field as int[]. */
    public int[] getIntArray(String field) {
        Object a = get(field);
        int[] r = new int[Array.getLength(a)];
        for (int i = 0; i < r.length; i++) {
            Object v = Array.get(a, i);
            // char elements come boxed as Character, which is not a Number.
            r[i] = v instanceof Character ? (Character) v : ((Number) v).intValue();
        }
        return r;
    }

    /** Calls a method by name and arity: a static one, or an instance one on the class's static "instance". */
    public Object call(String method, Object... args) {
        int dot = method.lastIndexOf('.');
        Class<?> c = cls(dot < 0 ? CANVAS : method.substring(0, dot));
        String name = method.substring(dot + 1);
        // The first method with the name and arity wins. Argument types are not checked, and
        // primitives are boxed and unboxed by invoke.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // An instance method runs on the static "instance" of the named class,
                        // even when it is declared in a superclass.
                        Object target = Modifier.isStatic(m.getModifiers()) ? null : get(c.getName() + ".instance");
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        // The cause is unwrapped so the test shows the game's own exception.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + "/" + args.length);
    }

    private Field field(String field) {
        int dot = field.lastIndexOf('.');
        Class<?> c = cls(dot < 0 ? CANVAS : field.substring(0, dot));
        String name = field.substring(dot + 1);
        // Walks up the superclasses, so fields declared in a parent class are found too.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + field);
    }

    // ---- keys and commands ----------------------------------------------------------------------

    /** Presses and releases keys: '0'..'9', '*', '#', or UP..SOFT_RIGHT; returns once the MIDlet has them. */
    public MidletHarness press(int... keyCodes) {
        for (int code : keyCodes) {
            J2SEButton button = button(code);
            // Keys go to the input method on the AWT thread, as the Swing window sends them.
            onAwt(() -> input().buttonPressed(button, '\0'));
            // The flush makes keyPressed handled before the release is sent.
            flush();
            onAwt(() -> input().buttonReleased(button, '\0'));
            sleep(80); // the input method delivers keyReleased from a timer, 50 ms after the release
            // This flush waits for the keyReleased delivered by the timer.
            flush();
        }
        return this;
    }

    public MidletHarness softLeft() { return press(SOFT_LEFT); }
    public MidletHarness softRight() { return press(SOFT_RIGHT); }
    public MidletHarness fire() { return press(FIRE); }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("the device has no key " + keyCode);
    }


    // ---- threads and time -----------------------------------------------------------------------

    /** Waits until MicroEmulator's event thread has handled everything queued so far (keys, repaints). */
    public MidletHarness flush() {
        DisplayAccess da = access.getDisplayAccess();
        // With no display yet there is nothing to wait for, and the flush returns at once.
        if (da != null) {
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs after the events already queued, so the latch opens once they are
            // handled.
            da.getDisplay().callSerially(done::countDown);
            try {
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("MicroEmulator's event thread is stuck for 10 s");
                }
            } catch (InterruptedException e) {
                // On interrupt the flush returns without waiting, and the flag is kept for the
                // caller.
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    /** Waits until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        waitFor("condition", condition, timeoutMs);
    }

    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the deadline, so one that holds is never failed. It is
        // polled every 10 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    public void waitForInt(String field, int value, long timeoutMs) {
        // The message reads the field when the wait starts, so it shows the value from before the
        // wait, not at the timeout.
        waitFor(field + " == " + value + " (is " + get(field) + ")", () -> getInt(field) == value, timeoutMs);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void onAwt(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        EventQueue.invokeLater(() -> {
            try {
                r.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            // An exception from r, or 10 s without it finishing, fails the caller with an
            // AssertionError.
            f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("input on the AWT thread failed or hung", e);
        }
    }

    // ---- life cycle -----------------------------------------------------------------------------

    /** pauseApp, as MicroEmulator's window does when it is minimised. */
    public void pauseApp() { onAwt(access::pauseApp); }

    /** startApp again, as MicroEmulator's window does when it is restored. */
    public void resumeApp() {
        onAwt(() -> {
            try {
                access.startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The platform ends the MIDlet, as a phone's application manager does: destroyApp(true) on a
     * thread of its own (so keys can still be pressed meanwhile); waits for notifyDestroyed.
     * (MicroEmulator's window does not do this: closing it just calls System.exit.)
     */
    public void destroy(long timeoutMs) {
        Thread t = new Thread(() -> {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "harness-destroyApp");
        // A daemon thread, so a destroyApp that hangs does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        waitFor("notifyDestroyed", this::isDestroyed, timeoutMs);
    }

    /** True once the MIDlet called notifyDestroyed (or MicroEmulator destroyed it). */
    public boolean isDestroyed() {
        try {
            // MIDlet keeps the flag in a private field, so it is read by reflection.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
