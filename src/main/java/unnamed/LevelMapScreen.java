/*
 * Lets the player pick a level on a world map. init loads the map image and turns each
 * ResourceManager.comboTable row (level id, x, y, then path points) into a 13 px node rectangle.
 * It marks each node locked, cleared or open from the flags in unlockLevels and clearLevels, which
 * line up with the rows by index. While screenState is 4, keys move a cursor, and selecting an
 * open node calls selectLevel, which copies that row's path and sets the state to 0. paint then
 * steps the cursor back along the path every fifth frame. At the end of the path it hides the map,
 * removes the engine's last sprite, sets GameCanvas.pendingScript and advances the scene
 * transition.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lanmera.BaseScreen;
import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;

public final class LevelMapScreen extends Widget {
	private GameImage background = null;

	/**
	 * One {x, y, 13, 13} rectangle per comboTable row, in screen coordinates.
	 */
	private short[][] nodePoints = null;
	/**
	 * Only a staging list; it is emptied once nodePoints has been filled.
	 */
	private Vector pointList = null;

	private int originX;
	private int originY;
	private int cursorX;
	private int cursorY;
	/**
	 * Decides which node the cursor starts on in init; it is not changed after the constructor.
	 */
	private int selectedIndex = 0;
	private int cursorWidth;
	private int cursorHeight;
	private short[] levelIds = null;
	/**
	 * 4 lets keys move the cursor, and 0 means a path animation is running. It also decides which
	 * soft keys init sets.
	 */
	private byte screenState = 4;

	/**
	 * Indexed by node position and parallel to comboTable rows, so both tables need at least as
	 * many entries as comboTable has rows.
	 */
	private static short[] unlockLevels = { 0, 1, 7, 15, 21, 27, 32, 36, 42, 47, 52 };
	/**
	 * Static, so every instance shares it: 0 is open, 1 is locked and 2 is cleared, drawn as
	 * sprites 215, 213 and 216.
	 */
	private static short[] nodeStates = new short[11];
	private static short[] clearLevels = new short[] { 0, 5, 14, 0, 21, 0, 33, 0, 0, 0, 0 };

	private short[] pathData = null;
	/**
	 * Index of the current x,y pair in pathData; it counts down by 2 toward 0.
	 */
	private byte pathIndex = 0;
	private int pendingLevel = 0;

	public LevelMapScreen(int mapId) {
		selectedIndex = 0;
	}

	public final void init() {
		type = 30000;
		visible = true;

		if (screenState == 4) {
			leftAction = 1123;
			leftSoftKey = 3;
			rightAction = 0;
			rightSoftKey = 0;
		} else {
			leftAction = 0;
			leftSoftKey = 0;
			rightAction = 0;
			rightSoftKey = 0;
		}
		try {
			background = new GameImage();
			background.image = Image.createImage("/test/ditujiemian.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Centres the image and moves it up and left by 8. With a 240 px screen and a 200 px
		// image, offsetX is 12 and the image starts at originX 28.
		offsetX = (short) ((GameCanvas2.scaledWidth - background.image.getWidth()) / 2 - 8);
		offsetY = (short) ((GameCanvas2.scaledHeight - background.image.getHeight()) / 2 - 8);
		panelWidth = (short) background.image.getWidth();
		panelHeight = (short) background.image.getHeight();

		int count = ResourceManager.comboTable.length;
		nodePoints = new short[count][];
		pointList = new Vector();
		// comboTable node and path coordinates are relative to this origin.
		originX = offsetX + 16;
		originY = offsetY + 34;
		int i;
		for (i = 0; i < count; ++i) {
			pointList.addElement(new short[] { (short) (originX + ResourceManager.comboTable[i][1]),
					(short) (originY + ResourceManager.comboTable[i][2]), 13, 13 });
		}

		for (i = 0; i < nodePoints.length; ++i) {
			nodePoints[i] = (short[]) pointList.elementAt(i);
		}

		cursorWidth = nodePoints[selectedIndex][2];
		cursorHeight = nodePoints[selectedIndex][3];
		pointList.removeAllElements();

		count = ResourceManager.comboTable.length;
		levelIds = new short[count];
		for (i = 0; i < levelIds.length; ++i) {
			levelIds[i] = ResourceManager.comboTable[i][0];
		}

		// The cursor box starts 1 px above and left of the selected node so it overlaps it.
		cursorX = nodePoints[selectedIndex][0] - 1;
		cursorY = nodePoints[selectedIndex][1] - 1;

		// The unlock flag is tested first, so a node without it is locked even if its clear flag
		// is set.
		for (i = 0; i < levelIds.length; ++i) {
			if (!ResourceManager.containsFlag(unlockLevels[i])) {
				nodeStates[i] = 1;
			} else if (ResourceManager.containsFlag(clearLevels[i])) {
				nodeStates[i] = 2;
			} else {
				nodeStates[i] = 0;
			}
		}

	}

	public final void reset() {
	}

	public final int getIndex() {
		return -1;
	}

	public final Object getSelected() {
		return null;
	}

	/**
	 * Gives the marker spot 2 px left of and 20 px above a level's node, or null if the id is not
	 * in the table.
	 */
	private short[] findNodeCoords(short levelId) {
		for (int i = 0; i < levelIds.length; ++i) {
			if (levelIds[i] == levelId) {
				return new short[] { (short) (nodePoints[i][0] - 2), (short) (nodePoints[i][1] - 20) };
			}
		}

		return null;
	}

	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}

		DrawScript.drawCommands(g, ResourceManager.getBgTable(701), offsetX, offsetY, (short) (panelWidth + 32),
				(short) (panelHeight + 40), 0, null, true);
		GraphicsUtil.drawBevelBox(g, offsetX + 16, offsetY + 7, panelWidth, GameUtil.lineHeight, 3875364);
		// Everything drawn after this, including the cursor, is clipped to the map area below the
		// title bar.
		GraphicsUtil.clipToDisplay(g, offsetX + 16, originY, panelWidth, panelHeight);

		GraphicsUtil.drawImage(g, background, originX, originY);
		// A rememberedLevel of 0 means no marker is drawn.
		if (ResourceManager.rememberedLevel != 0) {
			GraphicsUtil.drawSprite(g, 214, findNodeCoords(ResourceManager.rememberedLevel)[0],
					findNodeCoords(ResourceManager.rememberedLevel)[1]);
		}

		for (int i = 0; i < nodeStates.length; ++i) {
			if (nodeStates[i] == 1) {
				GraphicsUtil.drawSprite(g, 213, nodePoints[i][0] - 4, nodePoints[i][1] - 4);
			} else if (nodeStates[i] == 2) {
				GraphicsUtil.drawSprite(g, 216, nodePoints[i][0] - 4, nodePoints[i][1] - 4);
			} else {
				GraphicsUtil.drawSprite(g, 215, nodePoints[i][0] - 4, nodePoints[i][1] - 4);
			}
		}

		if (screenState != 0) {
			// Shown when the cursor is over no node.
			String label = " ";
			for (int i = 0; i < nodePoints.length; ++i) {
				if (GameUtil.rectsOverlap(cursorX, cursorY, cursorWidth + 1, cursorHeight + 1, nodePoints[i][0],
						nodePoints[i][1], cursorWidth, cursorHeight)) {
					// Message text is looked up by level id minus one. A label ending in "1" is
					// cut at its first "1", so "ab1" becomes "ab".
					label = ResourceManager.messages[ResourceManager.comboTable[i][0] - 1];
					if (label.endsWith("1")) {
						label = label.substring(0, label.indexOf("1"));
					}
					break;
				}
			}

			g.setColor(0xFF00FF);
			GraphicsUtil.drawTextLeft(g, label, offsetX + 15 + panelWidth / 2 - GameUtil.defaultFont.stringWidth(label) / 2,
					offsetY + 7, panelWidth, GameUtil.lineHeight, 16711935);
		} else {
			// move the cursor along the path towards the chosen level
			if (pathData != null) {
				// The loop leaves the cursor on the pair just after pathIndex. With 8 path values
				// and pathIndex 2, it sets the cursor at i = 6 and then at i = 4, so it ends on
				// pair (4, 5), moved 2 px up and left.
				for (int i = pathData.length - 2; i > pathIndex; i -= 2) {
					if (pathIndex >= 0) {
						cursorX = pathData[i] + originX - 2;
						cursorY = pathData[i + 1] + originY - 2;
					}
				}
			}

			// Moves back one pair every fifth frame, and finishes once the index drops below 0.
			if (GameCanvas2.frameCount % 5 == 0) {
				pathIndex -= 2;
				if (pathIndex < 0) {
					int node = indexOfLevel(pendingLevel);
					// Snaps the cursor onto the target node, 1 px offset as in init, so the
					// overlap search below finds it.
					cursorX = ResourceManager.comboTable[node][1] + originX - 1;
					cursorY = ResourceManager.comboTable[node][2] + originY - 1;
					screenState = 4;
					visible = false;
					this.engine.removeLastSprite();
					pathIndex = -1;

					short levelId = 0;
					for (int i = 0; i < nodePoints.length; ++i) {
						if (GameUtil.rectsOverlap(cursorX, cursorY, cursorWidth + 1, cursorHeight + 1,
								nodePoints[i][0], nodePoints[i][1], cursorWidth, cursorHeight)) {
							levelId = ResourceManager.comboTable[i][0];
							break;
						}
					}

					// Level id 5 starts script value 2; any other id is passed through unchanged.
					if (levelId == 5) {
						GameCanvas.pendingScript = (new short[] { -1, -1, 2, -1 });
					} else {
						GameCanvas.pendingScript = (new short[] { -1, -1, levelId, -1 });
					}

					((GameCanvas) GameCanvas2.getInstance().scene).advanceTransition();
				}
			}
		}

		GraphicsUtil.drawSprite(g, 142, cursorX - 5, cursorY - 7);
	}

	public final boolean onKey(int key, int keyCode) {
		// Keys are ignored while the path animation runs, but they still count as handled.
		if (screenState == 0) {
			return true;
		}
		switch (key) {
		case 12: // left
			// Each press moves the cursor 2 px. The limit is checked before the move, so the
			// cursor can pass it by up to 2 px.
			if (cursorX >= originX) {
				cursorX -= 2;
			}
			break;
		case 13: // up
			if (cursorY >= originY + 3) {
				cursorY -= 2;
			}
			break;
		case 15: // right
			if (cursorX <= originX + background.image.getWidth() - 16) {
				cursorX += 2;
			}
			break;
		case 17: // down
			if (cursorY <= originY + background.image.getHeight() - 15) {
				cursorY += 2;
			}
			break;
		case 18: // select
			// hoveredLevel returns 1 when no node is under the cursor, so selecting does nothing
			// then, or on a node with level id 1.
			if (hoveredLevel() == 1 && screenState != 0 || screenState == 0) {
				break;
			}
			int matchIndex = -1;
			for (int i = 0; i < nodePoints.length; ++i) {
				if (GameUtil.rectsOverlap(cursorX, cursorY, cursorWidth + 1, cursorHeight + 1, nodePoints[i][0],
						nodePoints[i][1], cursorWidth, cursorHeight)) {
					matchIndex = i;
					break;
				}
			}
			if (matchIndex != -1) {
				// Only a node that is unlocked and not yet cleared starts the path; every other
				// case shows a message.
				if (ResourceManager.containsFlag(unlockLevels[matchIndex])) {
					if (ResourceManager.containsFlag(clearLevels[matchIndex])) {
						BaseScreen.showMessage("\ufffd\ufffd\ufffd\ufffd\u0225\ufffd\u02f5\ufffd\u037c", true);
					} else {
						// Passing false leaves rememberedLevel unchanged.
						selectLevel(hoveredLevel(), false);
					}
				} else {
					BaseScreen.showMessage("\ufffd\ufffd\ufffd\ufffd\u0225\ufffd\u02f5\ufffd\u037c", true);
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Returns the level id of the first node whose rectangle overlaps the cursor box, or 1 if none
	 * does.
	 */
	private short hoveredLevel() {
		for (int i = 0; i < nodePoints.length; i++) {
			if (GameUtil.rectsOverlap(cursorX, cursorY, cursorWidth + 1, cursorHeight + 1, nodePoints[i][0],
					nodePoints[i][1], cursorWidth, cursorHeight)) {
				return levelIds[i];
			}
		}

		return 1;
	}

	/**
	 * Skips the row's first three values (id, x, y) and copies the rest as path pairs. A 9-value
	 * row gives 6 path values, so pathIndex starts at 4, the last pair.
	 */
	public final void selectLevel(short levelId, boolean remember) {
		if (remember) {
			ResourceManager.rememberedLevel = levelId;
		}
		pendingLevel = levelId;
		int row = indexOfLevel(pendingLevel);
		pathData = new short[ResourceManager.comboTable[row].length - 3];
		System.arraycopy(ResourceManager.comboTable[row], 3, pathData, 0, ResourceManager.comboTable[row].length - 3);
		if (pathData != null) {
			pathIndex = (byte) (pathData.length - 2);
			screenState = 0;
		}
	}

	/**
	 * Falls back to row 0 when the id is not found.
	 */
	private static int indexOfLevel(int levelId) {
		for (int i = 0; i < ResourceManager.comboTable.length; ++i) {
			if (levelId == ResourceManager.comboTable[i][0]) {
				return i;
			}
		}

		return 0;
	}

	public final byte getState() {
		return screenState;
	}
}
