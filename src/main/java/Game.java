/*
 * Runs a MIDP game canvas. The constructor loads the splash image and strings, then starts a
 * thread whose run method shows two wipe-revealed splash stages, installs a Level as the current
 * screen, and calls screen.tick and repaints about every 65 ms. Key events become single-bit
 * action flags in keysHeld and keysPressed, which screens poll. Static helpers draw glyph strings
 * and two-band text, keep byte arrays in record stores, unpack named resource blobs and drive MIDI
 * players. initPlayers must run before loadTrack, playTrack or stopMusic, and initGlyphSets must
 * run before any glyph call.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements Runnable, CommandListener {

	/**
	 * For each glyph set, the first and last character that drawGlyphString maps through glyphMap;
	 * characters outside this range are skipped without moving x.
	 */
	private static short charRangeMin[] = { '-', '+' };
	private static short charRangeMax[] = { '9', '9' };
	/**
	 * Indexed by character minus charRangeMin. For example, in set 0 '0' is index 3 and maps to
	 * frame 0, '-' maps to 10, and '/' is -1, so it falls back to the font. Set 1 has 15 entries,
	 * covering '+' to '9'.
	 */
	private static byte glyphMap[][] = { { 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7,
			8, 9 }, { 12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };

	/**
	 * Width of each white wipe strip; run counts it down from 16 to 0 while paint draws the
	 * strips.
	 */
	private static int wipeWidth = 16;

	private static Display display;
	private boolean running;

	public Strings screen;

	public static int screenWidth;
	public static int screenHeight;
	public static final Font italicFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_ITALIC, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final int boldBaseline = Game.boldFont.getBaselinePosition();
	public static final int lineHeight = Game.boldBaseline + 6;
	private static int italicBaseline = Game.italicFont.getBaselinePosition();
	public static final int lineSpacing = Game.italicBaseline + 8;
	public static final int sampleWidth = Game.boldFont.stringWidth("\u4e00\u4e8c\u4e09");

	private int keysHeld;
	private int keysPressed;
	private int lastKey;
	private long lastKeyTime;
	private static Sprite2 glyphSets[] = new Sprite2[2];

	public static Random random = new Random();
	public static boolean soundEnabled[] = { true, true, true };
	public static String soundNames[];

	private boolean suspended = false;
	/**
	 * -1 means nothing is queued; hideNotify and playTrack set it, and the run loop plays and
	 * clears it once queuedCountdown reaches zero.
	 */
	private static int queuedTrack = -1;
	private static boolean hidden = false;
	private boolean splashShown = true;
	private int splashStage = 0;
	private Image splashImage;

	private static int loopCount;
	private static int currentTrack;
	private static byte[][] resourceData;
	private static String resourceNames[];

	private static Player players[];
	public static final String trackNames[] = { "menu", "dead" };
	private static boolean trackReady[];
	private static int queuedCountdown;

	public Game(MIDlet parent) {
		setFullScreenMode(true);
		running = false;
		keysHeld = 0;
		lastKey = 0;
		suspended = false;
		splashShown = true;
		splashStage = 0;
		try {
			Strings.game = this;
			// The size is fixed rather than read from the canvas; the splash wipe's 11 strips of
			// 16 px cover exactly 176.
			screenWidth = 176;
			screenHeight = 205;
			display = Display.getDisplay(parent);
			display.setCurrent(this);
			splashImage = Image.createImage("/mw.png");
			Strings.loadStrings("/lang.pac");
			// The thread starts last, so run never sees fields that are not yet set.
			new Thread(this).start();
		} catch (Exception e) {
			// show the error on a form with an exit command
			String message = e.toString();
			running = false;
			Form form = new Form("Fatal error!");
			form.append(message);
			// Command type 7 is Command.EXIT; commandAction ends the app for any command.
			form.addCommand(new Command("Exit", 7, 1));
			form.setCommandListener(this);
			display.setCurrent(form);
		}
	}

	public static int randomRange(int min, int max) {
		// Requires max > min, since max == min divides by zero. For randomRange(3, 7), a
		// non-negative value mod 4 plus 3 gives 3 to 6.
		return min + Math.abs(random.nextInt()) % (max - min);
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	public static byte[] loadRecord(final String store, final int id) {
		// Each id gets its own store; for example, store "save" with id 2 opens "save2", and only
		// record 1 is read.
		final String name = store + id;
		RecordStore rs = null;
		byte[] result = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			// If opening fails, rs stays null, closing throws, that is swallowed, and null is
			// returned.
			result = rs.getRecord(1);
		} catch (Exception e) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		try {
			rs.closeRecordStore();
		} catch (Exception ex2) {
		}
		return result;
	}

	/**
	 * Tells the player that one of their units has fallen, with a short vibration.
	 */
	public static void onUnitLost() {
		display.vibrate(300);
	}

	public static void saveRecord(final String store, final int id,
			final byte[] data) {
		final String name = store + id;
		try {
			// Deleting first leaves a fresh store with no records, so addRecord writes record 1;
			// the setRecord branch covers a store that could not be deleted.
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex2) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex3) {
			}
			return;
		}
		try {
			rs.closeRecordStore();
		} catch (Exception ex4) {
		}
	}

	public static int glyphTextWidth(final byte set, final String text) {
		// Assumes every character takes one cell, as glyph-mapped characters do in
		// drawGlyphString.
		return Game.glyphSets[set].cellWidth * text.length();
	}

	public static int glyphHeight(final byte set) {
		return Game.glyphSets[set].cellHeight;
	}

	public final void showNotify() {
		clearKeys();
		if (screen != null)
			screen.update();
	}

	public final void hideNotify() {
		clearKeys();
		if (screen != null) {
			hidden = true;
			// queuedTrack receives loopCount here; this read must come before stopMusic, which
			// resets loopCount to -1.
			if (soundEnabled[0] && currentTrack == 0)
				queuedTrack = loopCount;
			stopMusic();
			suspended = false;
		} else {
			hidden = true;
		}
	}

	public static void drawAligned(final Graphics g, final String str, int x,
			int y, final int gs, final int align) {
		// 0x8, 0x1, 0x20 and 0x2 match Graphics RIGHT, HCENTER, BOTTOM and VCENTER. For example,
		// right-aligning "12" in set 0 moves x left by two cell widths.
		if ((align & 0x8) != 0x0) {
			x -= glyphTextWidth((byte) gs, str);
		} else if ((align & 0x1) != 0x0) {
			x -= glyphTextWidth((byte) gs, str) / 2;
		}
		if ((align & 0x20) != 0x0) {
			y -= glyphHeight((byte) gs);
		} else if ((align & 0x2) != 0x0) {
			y -= glyphHeight((byte) gs) / 2;
		}
		drawGlyphString(g, str, x, y, gs);
	}

	public static void drawGlyphString(final Graphics g, final String str,
			int x, final int y, final int path) {
		for (int len = str.length(), i = 0; i < len; ++i) {
			final char ch;
			if ((ch = str.charAt(i)) >= Game.charRangeMin[path]
					&& ch <= Game.charRangeMax[path]) {
				final byte map;
				if ((map = Game.glyphMap[path][ch - Game.charRangeMin[path]]) != -1) {
					Game.glyphSets[path].setFrame(map);
					Game.glyphSets[path].drawAt(g, x, y);
					x += Game.glyphSets[path].cellWidth;
				} else {
					// no glyph for this character, draw it with the current font
					final byte[] buf = { (byte) ch };
					final String string = new String(buf);
					// Anchor 20 is TOP|LEFT, so a fallback character sits at the same top-left
					// point as glyph frames.
					g.drawString(string, x, y, 20);
					x += g.getFont().stringWidth(string);
				}
			}
		}
	}

	public static void drawGradientText(final Graphics g, final String str,
			final int x, final int y, final int color1, final int color2,
			final int align) {
		final int clipx = g.getClipX();
		final int clipy = g.getClipY();
		final int clipw = g.getClipWidth();
		final int cliph = g.getClipHeight();
		final int total_width = Game.boldFont.stringWidth(str);
		// 25 right-aligns and 18 centres the box at x. drawString gets align-1, so 24 is TOP|RIGHT
		// and 17 is TOP|HCENTER; the extra 1 is only a marker.
		final int actual_x = (align == 25) ? (x - total_width)
				: ((align == 18) ? (x - (total_width >> 1)) : x);
		g.setColor(color1);
		// Two clipped passes colour the top third of the line with color1 and the lower two thirds
		// with color2. For example, with lineSpacing 21 the bands are 7 and 14 px tall.
		g.setClip(actual_x, y, total_width, Game.lineSpacing / 3);
		g.drawString(str, x, y, align - 1);
		g.setColor(color2);
		g.setClip(actual_x, y + Game.lineSpacing / 3, total_width,
				(Game.lineSpacing << 1) / 3);
		g.drawString(str, x, y, align - 1);
		// Restores the caller's clip so later drawing is not confined to the text box.
		g.setClip(clipx, clipy, clipw, cliph);
	}

	public static void drawText(final Graphics g, final String str, final int x,
			final int y, final int align) {
		// 21 (left) and 25 (right) use the same two-band clipping as drawGradientText, with fixed
		// colours.
		if (align == 21 || align == 25) {
			final int clipx = g.getClipX();
			final int clipy = g.getClipY();
			final int clipw = g.getClipWidth();
			final int cliph = g.getClipHeight();
			final int total_width = Game.boldFont.stringWidth(str);
			final int actual_x = (align == 21) ? x : (x - total_width);
			g.setColor(16739842);
			g.setClip(actual_x, y, total_width, Game.lineSpacing / 3);
			g.drawString(str, x, y, align - 1);
			g.setColor(16776960);
			g.setClip(actual_x, y + Game.lineSpacing / 3, total_width,
					(Game.lineSpacing << 1) / 3);
			g.drawString(str, x, y, align - 1);
			g.setClip(clipx, clipy, clipw, cliph);
		} else if (align == 30) {
			// vertical text, one character per line
			for (int i = 0; i < str.length(); ++i) {
				g.drawString(String.valueOf(str.charAt(i)), x, y
						+ i * Game.lineSpacing, 20);
			}
		} else {
			g.drawString(str, x, y, align);
		}
	}

	public final void setScreen(final Strings scr) {
		// Clears input first so a key pressed on the old screen is not seen by the new one; update
		// runs before the screen is installed.
		clearKeys();
		scr.update();
		screen = scr;
	}

	public final void repaintNow() {
		repaint();
		serviceRepaints();
	}

	public final void paint(final Graphics g) {
		// splashStage goes from 0 to 1 during run; in both stages, 11 strips at 16 px steps narrow
		// as wipeWidth falls, revealing the image beneath.
		if (splashShown) {
			switch (splashStage) {
			case 0: {
				if (splashImage != null)
					g.drawImage(splashImage, Game.screenWidth / 2,
							Game.screenHeight / 2, 3);
				for (int i = 0; i < 11; ++i) {
					g.setColor(16777215);
					g.fillRect(0 + (i << 4), 0, Game.wipeWidth, Game.screenHeight);
				}
				break;
			}
			case 1: {
				g.drawImage(splashImage, Game.screenWidth / 2,
						Game.screenHeight / 2, 3);
				for (int i = 0; i < 11; ++i) {
					g.setColor(16777215);
					g.fillRect(0 + (i << 4), 0, Game.wipeWidth, Game.screenHeight);
				}
				break;
			}
			}
			return;
		}
		// While hidden, only the pause message from string 33 is drawn, centred horizontally near
		// mid-screen, instead of the screen.
		if (hidden) {
			g.setFont(Game.boldFont);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString(Strings.getString(33),
					screenWidth >> 1, screenHeight - Game.boldBaseline >> 1, 17);
		} else if (screen != null) {
			screen.render(g);
		}
	}

	/**
	 * Overrides Canvas.getGameAction with this program's own codes. Each result is a single bit,
	 * so they can be ORed into keysHeld. Digit keys are '0'-'9' (48-57); '2', '4', '6' and '8'
	 * share results with the negative codes, and both '5' and -20 give 16.
	 */
	public final int getGameAction(final int key) {
		switch (key) {
		case -1:
		case 50: {
			return 1;
		}
		case -2:
		case 52: {
			return 4;
		}
		case -5:
		case 54: {
			return 8;
		}
		case -6:
		case 56: {
			return 2;
		}
		case -21: {
			return 1024;
		}
		case -22: {
			return 2048;
		}
		case 48: {
			return 32;
		}
		case 49: {
			return 64;
		}
		case 51: {
			return 128;
		}
		case 53: {
			return 16;
		}
		case 55: {
			return 256;
		}
		case 57: {
			return 512;
		}
		case -20: {
			return 16;
		}
		default: {
			return 0;
		}
		}
	}

	public final void keyPressed(final int key) {
		if (hidden) {
			// '*' resumes from the paused screen
			if (key == 42) {
				hidden = false;
				// Only clears the pause state; the run loop then counts queuedCountdown down over
				// 10 frames before playing queuedTrack.
				queuedCountdown = 10;
			}
			return;
		}
		final int action = getGameAction(key);
		pressKey(action);
		if (screen != null)
			screen.onKey(action);
	}

	public final boolean anyKeyHeld() {
		if (keysHeld != 0) {
			return true;
		}
		return false;
	}

	public final void clearKeys() {
		lastKey = 0;
		keysHeld = keysPressed = 0;
	}

	/**
	 * keysPressed is edge-triggered: a press stays set until consumed here or by clearKeys, so one
	 * press is seen once, even after release.
	 */
	public final boolean consumePressed(final int key) {
		final boolean was = (keysPressed & key) != 0x0;
		keysPressed &= ~key;
		return was;
	}

	public final boolean isHeld(final int key) {
		if ((keysHeld & key) != 0x0) {
			return true;
		}
		return false;
	}

	public final void keyReleased(final int key) {
		releaseKey(getGameAction(key));
	}

	public final boolean isHeldLong(final int keycode) {
		// True only while the same action is still the last one pressed and at least 400 ms have
		// passed since it was pressed.
		if (lastKey == keycode && System.currentTimeMillis() - lastKeyTime >= 400L) {
			return true;
		}
		return false;
	}

	public final void pressKey(final int action) {
		lastKey = action;
		lastKeyTime = System.currentTimeMillis();
		keysHeld |= action;
		keysPressed |= action;
	}

	public final void releaseKey(final int action) {
		// Releasing a different key does not reset the long-press timer of the most recent key.
		if (action == lastKey)
			lastKey = 0;
		keysHeld &= ~action;
	}

	public final void stopRunning() {
		running = false;
	}

	/**
	 * Must run before glyphTextWidth, glyphHeight or any glyph drawing; otherwise glyphSets
	 * entries are null.
	 */
	public static void initGlyphSets() {
		Game.glyphSets[0] = new Sprite2("chars", (byte) 12, (byte) 0,
				(byte) 6, (byte) 7, true);
		Game.glyphSets[1] = new Sprite2("lchars", (byte) 13, (byte) 0,
				(byte) 8, (byte) 11, true);
	}

	public final void run() {
		try
		{
			// splash screens with a wipe effect
			while (splashStage < 2) {
				// Each stage restarts the wipe; 16 frames at 62 ms take about one second.
				wipeWidth = 16;
				try {
					switch (splashStage) {
					case 1: {
						splashImage = Image.createImage("/company.png");
						break;
					}
					}
				} catch (Exception ex) {
				}
				while (wipeWidth > 0) {
					--wipeWidth;
					repaint();
					serviceRepaints();
					Thread.sleep(62L);
				}
				// Stage 0 holds the revealed image for an extra second; stage 1 moves on at once.
				if (splashStage != 1)
					Thread.sleep(1000L);
				++splashStage;
			}

			if (splashStage >= 2) {
				splashStage = 0;
				splashShown = false;
				splashImage = null;
			}
			soundNames = new String[] { "\u6e38\u620f\u58f0\u97f3" };
			Level lc = new Level(display);
			screen = lc;
			running = true;
			lc.initialize();

			while (running) {
				final long start = System.currentTimeMillis();

				// Frames are skipped while the canvas is not shown or paused, but the loop keeps
				// sleeping.
				if (this.isShown() && !hidden) {
					if (queuedTrack >= 0) {
						--queuedCountdown;
						if (queuedCountdown <= 0) {
							playTrack(queuedTrack, 0);
							queuedTrack = -1;
						}
					}
					screen.tick();
					this.repaintNow();
				}

				// Aims for a 65 ms frame. For example, 40 ms of work sleeps 25 ms, and 70 ms of
				// work is clamped to a 10 ms sleep.
				int sleepTime = 65 - (int) (System.currentTimeMillis() - start);
				if (sleepTime < 10) {
					sleepTime = 10;
				}
				if (sleepTime > 0)
					try {
						Thread.sleep(sleepTime);
					} catch (Exception ex2) {
					}
			}

			if (GameMidlet.instance != null) {
				GameMidlet.instance.notifyDestroyed();
				GameMidlet.instance.destroyApp(false);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
		}

	}

	public static void loadResources() {
		DataInputStream dis = null;
		int length = 0;
		InputStream is = GameMidlet.instance.getClass().getResourceAsStream(
				"/string.pac");
		dis = new DataInputStream(is);
		try {
			// /string.pac holds a count followed by that many UTF names; they index resourceData in
			// the same order.
			length = dis.readInt();
			Game.resourceNames = new String[length];
			for (int i = 0; i < Game.resourceNames.length; ++i) {
				Game.resourceNames[i] = dis.readUTF();
			}
			dis.close();
			is.close();
			dis = null;
			is = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			dis = null;
			is = null;
			System.gc();
		}

		Game.resourceData = new byte[Game.resourceNames.length][];
		is = GameMidlet.instance.getClass().getResourceAsStream("/game.dav");
		dis = new DataInputStream(is);
		try {
			for (int i = 0; i < Game.resourceNames.length; ++i) {
				// big-endian length prefix, then the data
				length = (((dis.read() & 0xFF) << 24)
						| ((dis.read() & 0xFF) << 16)
						| ((dis.read() & 0xFF) << 8) | (dis.read() & 0xFF));
				// For example, length bytes 00 00 01 02 give 258, so 258 bytes are read for this
				// name.
				Game.resourceData[i] = new byte[length];
				dis.readFully(Game.resourceData[i], 0, Game.resourceData[i].length);
			}
			dis.close();
			is.close();
			dis = null;
			is = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			dis = null;
			is = null;
			System.gc();
		}

	}

	/**
	 * Linear search by name over the parallel arrays; returns null when the name is absent.
	 */
	public static byte[] findResource(final String name) {
		for (int i = 0; i < Game.resourceNames.length; ++i) {
			if (name.equals(Game.resourceNames[i])) {
				return Game.resourceData[i];
			}
		}
		return null;
	}

	public final void commandAction(final Command cmd, final Displayable s) {
		GameMidlet.instance.notifyDestroyed();
	}

	public static void stopMusic() {
		try {
			for (int i = 0; i < Game.players.length; ++i) {
				// State 400 is Player.STARTED; only a playing player is stopped and rewound to the
				// start.
				if (Game.players[i].getState() == 400) {
					Game.players[i].stop();
					Game.players[i].setMediaTime(0L);
					Game.loopCount = -1;
				}
			}
		} catch (Exception ex) {
		}
	}

	public static void playTrack(final int track, int loops) {
		try {
			if (!Game.trackReady[track]) {
				return;
			}
			// A started player is stopped and rewound so the track restarts from the beginning.
			if (Game.players[track].getState() == 400) {
				Game.players[track].stop();
				Game.players[track].setMediaTime(0L);
			}
			if (Game.soundEnabled[0]) {
				// While paused, the track is only recorded in queuedTrack and not started.
				if (hidden) {
					Game.queuedTrack = track;
					return;
				}
				Game.players[track] = Game.players[track];
				// A loop count of 0 becomes -1, which makes the player loop indefinitely.
				Game.players[track].setLoopCount(loops == 0 ? -1 : loops);
				Game.players[track].start();
				Game.currentTrack = track;
				Game.loopCount = loops;
			}
		} catch (Exception ex) {
		}
	}

	public static void initPlayers() {
		// Both arrays are indexed like trackNames, so track 0 is "menu" and track 1 is "dead".
		Game.players = new Player[Game.trackNames.length];
		Game.trackReady = new boolean[Game.trackNames.length];
	}

	public static void loadTrack(final int id) {
		try {
			Game.trackReady[id] = false;
			final InputStream is = GameMidlet.instance.getClass()
					.getResourceAsStream(new StringBuffer()
							.append(Game.trackNames[id]).append(".mid")
							.toString());
			Game.players[id] = Manager.createPlayer(is, "audio/midi");
			Game.players[id].realize();
			Game.players[id].prefetch();
			// Set only after realize and prefetch both succeed, so playTrack ignores a track whose
			// loading failed.
			Game.trackReady[id] = true;
		} catch (Exception ex) {
		}
	}
}
