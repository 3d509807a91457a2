import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GloftEWJI as the start command does: MicroEmulator headless at 320x240, the MIDlet loaded from
 * target/classes by the emulator's own class loader. The game's classes live in that loader, so their
 * statics are read by reflection. Every boot makes a new loader, so each test starts from fresh statics
 * and an empty in-memory record store.
 */
class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** Extra directory on the MIDlet's class path, for resource files a test writes. */
	static final File DATA;
	static {
		try {
			DATA = Files.createTempDirectory("ewji").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		DATA.deleteOnExit();
		System.setProperty("java.awt.headless", "true");
	}

	static Class<?> canvas;

	/** Starts a fresh MIDlet with the project's JAD plus jadLines (e.g. "HAS-SOUND-QUESTION: 0"). */
	static void boot(String... jadLines) throws Exception {
		// Ends any earlier MIDlet first, so only one game loop runs.
		stop();
		File jad = new File(DATA, "game.jad");
		String text = new String(Files.readAllBytes(new File("GloftEWJI.jad").toPath()), "UTF-8");
		// The JAD is trimmed so each extra line starts on a line of its own after the last
		// original one.
		Files.write(jad.toPath(), (text.trim() + "\n" + String.join("\n", jadLines) + "\n").getBytes("UTF-8"));
		// as the start command, but DATA first: a file a test writes there takes the place of the game's own
		Headless.main(new String[] { "--resizableDevice", "320", "240", "--propertiesjad", jad.getPath(), "--appclasspath",
				DATA.getPath(), "--appclasspath", "target/classes", "GloftEWJI" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// GameCanvas must come from the MIDlet's own loader; the test's loader would give a
		// separate class with its own statics.
		canvas = Class.forName("GameCanvas", true, midlet.getClass().getClassLoader());
		// A few painted frames show the loop has started before tests read statics.
		until("the game loop", () -> num("animTick") > 2);
	}

	/** Ends the running MIDlet the way its own loop ends: exitCode -1. */
	static void stop() throws Exception {
		if (canvas == null || !running())
			return;
		set("exitCode", -1);
		until("the MIDlet to end", () -> !running());
	}

	static boolean running() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Comparing loaders tells this boot's MIDlet from one left by an earlier boot.
		return m != null && m.getClass().getClassLoader() == canvas.getClassLoader();
	}

	/** Boots, lets the splash and the boot load run, answers the sound question with No, opens the main menu. */
	static void toMenu(String... jadLines) throws Exception {
		toMenu(null, jadLines);
	}

	/** The same, with this save record put in the record store and loaded on the title screen. */
	static void toMenu(byte[] save, String... jadLines) throws Exception {
		boot(jadLines);
		screen(3);
		if (save != null) {
			putRecord(save);
			call("loadSave");
		}
		if (bool("messageBoxOpen"))
			closeDialog(false);
		key('5');
		screen(6);
	}

	/** Opens level n through the level select, with a save that has reached it. */
	static void toLevel(int n, String... jadLines) throws Exception {
		toMenu(save(n), jadLines);
		choose(74);
		screen(21);
		for (int i = 0; i < n; i++)
			key(DOWN);
		key('5');
		screen(14);
	}

	/** A save record with this highest level reached, difficulty 1. */
	static byte[] save(int level) {
		// Byte 7 holds the level, the last byte the difficulty.
		return new byte[] { 1, 0, 0, 0, 0, 0, 0, (byte) level, 0, 0, 1 };
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, canvas.getClassLoader());
	}

	static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new NoSuchFieldException(name);
	}

	/** The GameCanvas static "name", or the static "Class.name". */
	private static Field staticField(String name) throws Exception {
		int dot = name.indexOf('.');
		return field(dot < 0 ? canvas : type(name.substring(0, dot)), name.substring(dot + 1));
	}

	/** GameCanvas static "name", or "Class.name", or a field of an object: get(obj, "hp"). */
	static Object get(String name) throws Exception {
		return staticField(name).get(null);
	}

	static Object get(Object obj, String name) throws Exception {
		return field(obj.getClass(), name).get(obj);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int num(Object obj, String name) throws Exception {
		return ((Number) get(obj, name)).intValue();
	}

	static boolean bool(String name) throws Exception {
		return (Boolean) get(name);
	}

	static void set(String name, Object value) throws Exception {
		staticField(name).set(null, value);
	}

	static void set(Object obj, String name, int value) throws Exception {
		field(obj.getClass(), name).setInt(obj, value);
	}

	/** Calls an instance method of obj (found in its class or a superclass). */
	static Object invoke(Object obj, String name, Object... args) throws Exception {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers()) && fits(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					// The handle is bound to obj so args holds only the method's parameters.
					return run(MethodHandles.lookup().unreflect(m).bindTo(obj), args);
				}
		throw new NoSuchMethodException(name);
	}

	/** Calls a GameCanvas static method, chosen by name and argument types; "Class.name" for others. */
	static Object call(String name, Object... args) throws Exception {
		int dot = name.indexOf('.');
		Class<?> c = dot < 0 ? canvas : type(name.substring(0, dot));
		name = name.substring(dot + 1);
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && fits(m.getParameterTypes(), args)) {
				m.setAccessible(true);
				return run(MethodHandles.lookup().unreflect(m), args);
			}
		throw new NoSuchMethodException(name);
	}

	// a method handle: Method.invoke would soon define an accessor class in the MIDlet's loader, which fails
	private static Object run(MethodHandle h, Object[] args) throws Exception {
		try {
			return h.invokeWithArguments(args);
		} catch (Exception | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		if (types.length != args.length)
			return false;
		for (int i = 0; i < types.length; i++) {
			// wrap() turns a primitive parameter type into its box, so an Integer argument fits an
			// int parameter; a null argument fits any type.
			if (args[i] != null && !MethodType.methodType(types[i]).wrap().returnType().isInstance(args[i]))
				return false;
		}
		return true;
	}

	/** Waits until the game loop has painted n more frames. */
	static void frames(int n) throws Exception {
		int end = num("animTick") + n;
		until(n + " frames", () -> num("animTick") >= end);
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		// Thirty seconds, then the wait fails with the current screen in the message.
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + num("currentScreen") + ")");
			Thread.sleep(5);
		}
	}

	static void screen(int s) throws Exception {
		until("screen " + s, () -> num("currentScreen") == s);
		// Two more frames let the new screen finish its first paints.
		frames(2);
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}

	/** A tap: press, two frames, release, two frames. */
	static void key(int code) throws Exception {
		press(code);
		frames(2);
		release(code);
		frames(2);
	}

	static void hold(int code, int n) throws Exception {
		press(code);
		frames(n);
		release(code);
		frames(1);
	}

	/** Moves down the current menu to the item with this text id and selects it with 5. */
	static void choose(int item) throws Exception {
		// At most 12 steps down.
		for (int i = 0; i < 12 && item() != item; i++)
			key(DOWN);
		if (item() != item)
			throw new AssertionError("no menu item " + item);
		key('5');
	}

	/** The text id of the selected menu item. */
	static int item() throws Exception {
		// Only the low 28 bits hold the text id.
		return ((int[]) get("itemIds"))[num("selectedItem")] & 0xFFFFFFF;
	}

	/** Waits for a dialog or info box to be open. */
	static void dialog() throws Exception {
		until("a dialog", () -> bool("messageBoxOpen") && num("fadeOutAction") == 0);
	}

	/** Answers the yes/no dialog (or closes the info box) and waits until its screen has taken the answer. */
	static void closeDialog(boolean yes) throws Exception {
		dialog();
		// A dialogChoice of 1 is taken as yes; one step down switches the answer.
		if (num("messageType") == 1 && (num("dialogChoice") == 1) != yes)
			key(DOWN);
		key('5');
		// The dialog is done only once its fade has ended and the answer has been taken.
		until("the dialog to close", () -> num("fadeOutAction") == 0 && !bool("dialogAnswered"));
		frames(2);
	}

	/** Stops the loop from painting (as a pause does), so a test can call the game's statics alone. */
	static void freeze() throws Exception {
		set("stopRequested", true);
		// The pause lets the loop see the request; a frame already running is then waited out.
		Thread.sleep(100);
		until("the frame to end", () -> !bool("frameInProgress"));
	}

	/** Record 1 of the record store "earthworm", or null. */
	static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("earthworm", true);
		try {
			// Record ids start at 1, so the first record added is record 1.
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	static void putRecord(byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("earthworm", true);
		// An existing record 1 is overwritten instead of a second record added.
		if (rs.getNumRecords() > 0)
			rs.setRecord(1, data, 0, data.length);
		else
			rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}
}
