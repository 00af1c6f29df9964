/*
 * Game canvas that holds the current BaseScreen scene and drives it from a frame thread it starts
 * itself; getInstance caches one instance and most settings are static fields shared with widgets.
 * The run loop paces steps by frameDelay, re-sends a held key, calls scene.update only while the
 * scene's ui is absent or clear, and requests a repaint. paint draws the scene and its overlay, or
 * a placeholder while the canvas is hidden, and calls scene.flushUi once after the clip size
 * changes. Key, command and pointer input all reach the scene through keyPressed and keyReleased.
 */
package com.lanmera;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.KeyMapper;

public final class GameCanvas2 extends Canvas implements Runnable, CommandListener {
	private static GameCanvas2 instance = null;
	public static short scaledWidth;
	public static short scaledHeight = 0;
	public BaseScreen scene = null;
	public static boolean pointerEnabled = false;
	/**
	 * Held key to auto-repeat, or -111 for none; keyPressed records a key here only when its
	 * action is 12 to 17 and is not a soft key.
	 */
	private int lastKey = -111;
	/**
	 * Frames the recorded key has been held, counted up by run until it passes the repeat delay
	 * and reset by keyReleased.
	 */
	private byte keyHoldCount = 0;
	public static int frameCount = 0;
	public static long lastFrameTime = 0L;
	/**
	 * Cleared by paint when the clip size differs from the stored size, and set again once
	 * scene.flushUi has run.
	 */
	private boolean layoutValid = true;
	public static int screenWidth;
	public static int screenHeight = 0;
	/**
	 * Minimum milliseconds between frame steps in run.
	 */
	public static short frameDelay = 90;
	public static short frameInterval = 90;
	private static Image buffer = null;
	private static boolean initialized = false;
	public static String errorMessage = "";
	/**
	 * Guards paint against re-entry; the catch around scene painting falls through to the reset,
	 * so a throwing scene does not block later frames.
	 */
	private boolean painting = false;
	public static boolean running = true;
	/**
	 * Volatile because showNotify and hideNotify write it on the UI thread while run reads it on
	 * the frame thread.
	 */
	public static volatile boolean paused = false;
	private boolean dirty = false;
	private static byte mode = 2;
	private static byte[] keyTable = new byte[]{-5, 0, 0};
	public static boolean touchControlsShown = false;
	/**
	 * Built only once, from the scaled size at that moment, so later size changes do not move the
	 * zones.
	 */
	private static short[][] touchZones = null;
	private Command leftCommand;
	private Command rightCommand = null;

	/**
	 * On deviceProfile 12 the soft keys become two blank-labelled Commands of the standard OK (4)
	 * and EXIT (7) types, turned back into soft-key presses by commandAction; on any other profile
	 * the canvas goes full screen instead.
	 */
	public GameCanvas2() {
		pointerEnabled = this.hasPointerEvents();
		pointerEnabled = false;
		if (MyMIDlet.deviceProfile == 12) {
			this.leftCommand = new Command(" ", 4, 1);
			this.rightCommand = new Command(" ", 7, 1);
			this.addCommand(this.leftCommand);
			this.addCommand(this.rightCommand);
			this.setCommandListener(this);
		} else {
			this.setFullScreenMode(true);
		}

		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		this.updateLayout();
		if (scaledWidth < 180) {
			pointerEnabled = false;
		}

		(new Thread(this)).start();
		this.repaint();
	}

	/**
	 * Commands are compared by identity, so after setCommands only the new pair map to soft-key
	 * codes.
	 */
	public final void commandAction(Command c, Displayable da) {
		if (c == this.leftCommand) {
			this.keyPressed(KeyMapper.softLeftCode);
		} else if (c == this.rightCommand) {
			this.keyPressed(KeyMapper.softRightCode);
		}

	}

	/**
	 * The old pair is removed first, since adding Commands does not replace those already on the
	 * canvas.
	 */
	public final void setCommands(String leftLabel, String rightLabel) {
		this.removeCommand(this.leftCommand);
		this.removeCommand(this.rightCommand);
		this.leftCommand = new Command(leftLabel, 4, 1);
		this.rightCommand = new Command(rightLabel, 7, 1);
		this.addCommand(this.leftCommand);
		this.addCommand(this.rightCommand);
		this.setCommandListener(this);
	}

	protected final void showNotify() {
		paused = false;
	}

	protected final void hideNotify() {
		paused = true;
	}

	public final boolean equals(Object otherObj) {
		return this == otherObj;
	}

	/**
	 * Copies the stored size into the scaled size unchanged, so both pairs match after each call.
	 * Example: 640x360 puts the left zone at y = 180 - 30 = 150 and the fire zone at x = 640 - 66
	 * - 20 = 554, y = 147.
	 */
	private void updateLayout() {
		int width = screenWidth;
		int height = screenHeight;
		scaledWidth = (short) width;
		scaledHeight = (short) height;
		if (scaledWidth < 180) {
			pointerEnabled = false;
		}
		if (touchZones == null) {
			// each zone: x, y, width, height, key code sent when touched
			touchZones = new short[][]{
				{10, (short) (scaledHeight / 2 - 30), 60, 60, KeyMapper.leftCode},
				
				{123, (short) (scaledHeight / 2 - 30), 65, 65, KeyMapper.rightCode},
				
				{70, (short) (scaledHeight / 2 - 80), 60, 60, KeyMapper.upCode},
				
				{70, (short) (scaledHeight / 2 + 20), 60, 60, KeyMapper.downCode},
				
				{(short) (scaledWidth - 66 - 20), (short) (scaledHeight / 2 - 33), 66, 66, KeyMapper.fireCode}
			};
		}

	}

	/**
	 * The first call builds the canvas and so starts its frame thread; later calls return the same
	 * object.
	 */
	public static GameCanvas2 getInstance() {
		if (instance == null) {
			instance = new GameCanvas2();
		}
		return instance;
	}

	/**
	 * Also called by run to repeat a held key. Actions of -111 or outside 12 to 17 go to the scene
	 * without being recorded; scene exceptions are printed and do not reach the caller.
	 */
	public final void keyPressed(int key) {
		if (this.scene == null) {
			return;
		}
		byte action = KeyMapper.getKeyAction(key);
		if (action != -111) {
			if (action <= 11) {
			} else if (action >= 18) {
			} else {
				if (KeyMapper.getSoftKeyIndex(action) == -1) {
					this.lastKey = key;
				}

			}
		}
		
		try {
			this.scene.keyPressed(key);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Platform repeat events go no further; holding is handled by run re-sending lastKey.
	 */
	protected final void keyRepeated(int key) {
		if (this.scene == null) {
			return;
		}
		
	}

	protected final void keyReleased(int key) {
		if (this.scene == null) {
			return;
		}
		// Only releasing the recorded key stops the repeat; releasing any other key leaves it
		// running.
		if (this.lastKey == key) {
			this.lastKey = -111;
			this.keyHoldCount = 0;
		}

		try {
			this.scene.keyReleased(key);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Tests a 2x2 box at the touch point against each zone in order and sends the first hit's key
	 * code; nothing happens in no zone, or before a 640x360 paint has set touchControlsShown.
	 */
	protected final void pointerPressed(int pointerX, int pointerY) {
		if (this.scene == null) {
			return;
		}
		if (touchControlsShown) {
			for (int i = 0; i < touchZones.length; ++i) {
				if (GameUtil.rectsOverlap(pointerX, pointerY, 2, 2, touchZones[i][0], touchZones[i][1], touchZones[i][2], touchZones[i][3])) {
					this.keyPressed(touchZones[i][4]);
					break;
				}
			}
		}
	}

	/**
	 * A release that lands in a different zone releases that zone's code instead, and one in no
	 * zone releases nothing.
	 */
	protected final void pointerReleased(int pointerX, int pointerY) {
		if (this.scene == null) {
			return;
		}
		if (touchControlsShown) {
			for (int i = 0; i < touchZones.length; ++i) {
				if (GameUtil.rectsOverlap(pointerX, pointerY, 2, 2, touchZones[i][0], touchZones[i][1], touchZones[i][2], touchZones[i][3])) {
					this.keyReleased(touchZones[i][4]);
					break;
				}
			}
		}
	}

	protected final void pointerDragged(int pointerX, int pointerY) {
		if (this.scene == null) {
			return;
		}
	}

	public final void setScene(BaseScreen newScene) {
		this.scene = newScene;
	}

	public final void paint(javax.microedition.lcdui.Graphics graphics) {
		if (this.painting) {
			return;
		}

		this.painting = true;
		long start = System.currentTimeMillis();
		// A clip size differing from the stored size marks the layout stale, so the scene gets
		// flushUi once on the next unpaused paint.
		if (screenWidth != (short) graphics.getClipWidth()) {
			screenWidth = (short) graphics.getClipWidth();
			this.layoutValid = false;
		}

		if (screenHeight != (short) graphics.getClipHeight()) {
			screenHeight = (short) graphics.getClipHeight();
			this.layoutValid = false;
		}

		// portrait screen: ask the user to turn the device sideways
		if (graphics.getClipWidth() == 360) {
			graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			graphics.setColor(0);
			graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
			graphics.setColor(16777215);
			// Centres the text: x is half the width left over by the string, and y is half the
			// height left over by one line.
			graphics.drawString("请将屏幕横放", (graphics.getClipWidth() - GameUtil.defaultFont.stringWidth("请将屏幕横放")) / 2, (graphics.getClipHeight() - GameUtil.lineHeight) / 2, 20);
			this.painting = false;
		} else {
			graphics.setFont(GameUtil.defaultFont);
			if (paused) {
				GraphicsUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight, 0);
				GraphicsUtil.drawStringColor(graphics, "waiting", 10, 10, 16777215);
				this.painting = false;
			} else {
				// Runs on every unpaused frame so the scaled size follows the clip size stored
				// above before the scene paints.
				this.updateLayout();
				if (!this.layoutValid) {
					if (this.scene != null) {
						this.scene.flushUi();
					}
					this.layoutValid = true;
				}

				long curFrame = System.currentTimeMillis();
				graphics.setFont(GameUtil.defaultFont);
				if (this.scene != null) {
					try {
						this.scene.paint(graphics);
						this.scene.paintOverlay(graphics);
						// Resets the clip to the full scaled area after the scene, so the touch
						// sprites draw over the whole screen.
						graphics.setClip(0, 0, scaledWidth, scaledHeight);
						// Example for 640x360: the pad sprite goes at y = (360 - 171) / 2 = 94,
						// and the fire sprite at 554, (360 - 66) / 2 = 147, the same spot as the
						// fire touch zone.
						if (screenWidth == 640 && screenHeight == 360) {
							touchControlsShown = true;
							GraphicsUtil.drawSprite(graphics, 202, 10, (scaledHeight - 171) / 2);
							if (this.scene.ui == null || this.scene.ui.isScreenClear()) {
								GraphicsUtil.drawSprite(graphics, 203, scaledWidth - 66 - 20, (scaledHeight - 66) / 2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorMessage = "exception:" + e.getMessage();
					}
				}

				this.painting = false;
			}
		}
	}

	/**
	 * The outer loop catches any exception thrown by a step, including an interrupted sleep,
	 * records its message and carries on with the next step.
	 */
	public final void run() {
		while (true) {
			try {
				while (true) {
					// Sleeps out what is left of frameDelay since the last step; with 90 ms and 30
					// ms elapsed it sleeps 60 ms. lastFrameTime starts at 0, so the first pass
					// does not sleep.
					long diff = System.currentTimeMillis() - lastFrameTime;
					if (diff < frameDelay) {
						if (frameDelay - diff < 0L) {
							Thread.sleep(20L);
						} else {
							Thread.sleep(frameDelay - diff);
						}
					}

					// While paused the loop skips updates, and it does not sleep either,
					// because lastFrameTime is not refreshed.
					if (paused) {
						continue;
					}

					lastFrameTime = System.currentTimeMillis();
					if (this.lastKey != -111) {
						// a held key repeats once it has been held longer than this many frames
						int repeatDelay = 0;
						// Delay 0 for a GameCanvas scene with no ui shown, otherwise 3. With 3,
						// four frames raise the count to 4 and the fifth and each later frame
						// re-send the key; with 0 repeats start on the second frame.
						if (this.scene != null && (!(this.scene instanceof GameCanvas) || this.scene.ui != null && !this.scene.ui.isScreenClear())) {
							repeatDelay = 3;
						}

						if (this.keyHoldCount > repeatDelay) {
							this.keyPressed(this.lastKey);
						} else {
							++this.keyHoldCount;
						}
					}

					++frameCount;
					// An open, non-clear ui freezes the scene's update while input still reaches
					// it.
					if (this.scene != null && (this.scene.ui == null || this.scene.ui.isScreenClear())) {
						this.scene.update();
					}

					this.repaint();
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
		}
	}
}
