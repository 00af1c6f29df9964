/*
 * Loads a level map from a table of shorts into MapData, keeps camera and drag-scroll state for
 * it, answers tile and collision queries, and paints the map, its objects and the actors each
 * frame. setMap must run first, because the other methods read map and the view size it sets.
 * renderMap then bakes tiles and objects into buffer. paintWorld centres the shared static camera
 * on the hero, blits that buffer and draws the live layers through drawPass and drawLayer. The
 * camera, the shake countdown and MapData's tile size are static, so all instances share them, and
 * centerCamera and moveActor read the map through GameCanvas.worldState rather than through this
 * instance.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Battle
{
    public MapData map;
    /**
     * Actors in this battle. Layer 3 draws those whose state is not 2, and probeMove tests the
     * hero against those with state 0 and obstacle 1.
     */
    public Vector actors;
    public Vector overlays;
    /**
     * Camera origin in map pixels. centerCamera writes it, and getScrollX and getScrollY read it,
     * adding the drag offset while scrolled is set.
     */
    public static int s_cameraX;
    public static int s_cameraY;
    /**
     * Drag offsets that scrollBy adds on top of the camera, kept so that camera plus drag stays
     * inside the map. Each is zeroed the next time its scroll getter runs while scrolled is false.
     */
    private int dragX;
    private int dragY;
    /**
     * Accumulates the opposite of each scrollBy delta and is zeroed on an axis whenever that axis
     * hits a map edge.
     */
    private int momentumX;
    private int momentumY;
    /**
     * Set by scrollBy; while it is true, the scroll getters include the drag offset.
     */
    public boolean scrolled;
    /**
     * The smaller of the scaled screen and the map, so a 240-wide screen on a 200-wide map gives
     * 200. This keeps mapWidth - viewWidth at 0 or more for the clamps in scrollBy.
     */
    public int viewWidth;
    private int viewHeight;
    /**
     * Pre-rendered map image built by renderMap; setMap drops it so a new map is not drawn from
     * the old picture.
     */
    private GameImage buffer;
    /**
     * Render mode. Above 0, the map comes from buffer and paintWorld centres the camera once per
     * frame. At 0, drawPass recentres the camera itself and drawLayer may use the 72x72 reveal
     * window.
     */
    private byte useBuffer;
    /**
     * One-based: every statTable lookup uses mapId - 1, so it must be at least 1 before renderMap
     * or the split-mode paint runs.
     */
    public int mapId;
    public Vector events;
    /**
     * Colour used to clear the screen in paintWorld and to pre-fill the buffer.
     */
    public int fillColor;
    /**
     * Remaining shake frames. While above 0, centerCamera adds shakeTable[shakeFrames - 1] to the
     * camera Y and paintWorld counts it down by one per call.
     */
    public static byte shakeFrames;
    public static byte[] shakeTable;
    
    public Battle() {
        this.map = null;
        this.actors = new Vector();
        this.overlays = new Vector();
        this.dragX = 0;
        this.dragY = 0;
        this.momentumX = 0;
        this.momentumY = 0;
        this.scrolled = false;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.buffer = new GameImage();
        this.useBuffer = 0;
        this.mapId = 0;
        this.events = new Vector();
        this.fillColor = 0;
    }
    
    /**
     * Loads /d/<mapId>.map without reveal tracking, so mapId 7 reads /d/7.map, and clamps the view
     * size to the map. Clearing buffer.image means renderMap has to run again before the buffered
     * paint path has anything to draw.
     */
    public final void setMap(final int mapId, final boolean b) {
        this.mapId = mapId;
        this.map = loadMapData("/d/" + mapId + ".map", false);
        this.viewWidth = ((GameCanvas2.scaledWidth > this.map.mapWidth) ? this.map.mapWidth : GameCanvas2.scaledWidth);
        this.viewHeight = ((GameCanvas2.scaledHeight > this.map.mapHeight) ? this.map.mapHeight : GameCanvas2.scaledHeight);
        this.buffer.image = null;
    }
    
    /**
     * When scrolled is false, this also throws away any leftover drag, so a later scroll starts
     * again from the camera position; getScrollY does the same vertically.
     */
    public final int getScrollX() {
        if (this.scrolled) {
            return Battle.s_cameraX + this.dragX;
        }
        this.dragX = 0;
        return Battle.s_cameraX;
    }

    public final int getScrollY() {
        if (this.scrolled) {
            return Battle.s_cameraY + this.dragY;
        }
        this.dragY = 0;
        return Battle.s_cameraY;
    }

    /**
     * Only the hero is moved, to the start point that loadMapData takes from code 5001 in table
     * row 6; any other actor stays where it is.
     */
    public final void spawnPlayer(final Actor actor) {
        if (GameCanvas.hero == actor) {
            actor.setX(this.map.tileCoords[0][0]);
            actor.setY(this.map.tileCoords[0][1]);
        }
    }
    
    /**
     * Reads each row after row 0 as one map section. Column 1 gives the section kind, which fixes
     * where its entries start and how many shorts each entry takes. Entries become ShortPair cells
     * for grid kinds 1 and 2, or MapObject, effect, item, sprite and start-point data for kind 3.
     * A row of any other kind gets no entries.
     */
    private static MapData loadMapData(final String path, final boolean tracksReveal) {
        final short[][] table = GameEngine.loadShortTable(path, -1);
        final MapData mapData = new MapData();
        mapData.tracksReveal = tracksReveal;
        // offset of the first entry in a section row and number of shorts per entry
        int entryStart = 0;
        int entrySize = 0;
        mapData.tiles = new Tile[table.length];
        int i = 1;
        while (i < table.length) {
            final Tile tile = new Tile();
            tile.kind = (byte)table[i][1];
            switch (tile.kind)
            {
                // Kind 2 is the main tile grid. Columns 2 to 5 hold tile width, tile height,
                // column count and row count, and each cell takes three shorts from offset 6. The
                // tile size is static on MapData, so the last kind-2 row loaded sets it for every
                // map. For example, 16x16 tiles in a 20 by 15 grid make a 320 by 240 map.
                case 2:
                {
                    entryStart = 6;
                    entrySize = 3;
                    // Sized rows by columns, so it is indexed [row][column], matching getTileId
                    // and probeMove.
                    mapData.tileIndex = new byte[table[i][5]][table[i][4]];
                    MapData.tileWidth = (byte)table[i][2];
                    MapData.tileHeight = (byte)table[i][3];
                    tile.columns = table[i][4];
                    tile.rows = table[i][5];
                    if (mapData.tracksReveal) {
                        mapData.revealed = new boolean[tile.rows][tile.columns];
                    }
                    mapData.mapWidth = (short)(MapData.tileWidth * tile.columns);
                    mapData.mapHeight = (short)(MapData.tileHeight * tile.rows);
                    // The entry count comes from the row length: a row of 6 + 3 * 300 shorts
                    // yields 300 cells.
                    final int entryCount = (table[i].length - 6) / 3;
                    if (entryCount > 0) {
                        tile.entries = new ShortPair[entryCount];
                    }
                    break;
                }
                // Kind 1 is a grid of two-short cells sized by columns 4 and 5; it does not touch
                // tileIndex or the map size.
                case 1:
                {
                    entryStart = 6;
                    entrySize = 2;
                    tile.columns = table[i][4];
                    tile.rows = table[i][5];
                    final int entryCount = (table[i].length - 6) / 2;
                    if (entryCount > 0) {
                        tile.entries = new ShortPair[entryCount];
                        break;
                    }
                    break;
                }
                // Kind 3 holds placed things, five shorts each from offset 2. In rows 4 and 6 the
                // first three are a code, x and y, and the fourth is a flag that must be non-zero
                // for effects and sprites to be kept.
                case 3:
                {
                    entryStart = 2;
                    entrySize = 5;
                    final int entryCount = (table[i].length - 2) / 5;
                    if (entryCount > 0) {
                        tile.entries = new MapObject[entryCount];
                        break;
                    }
                    break;
                }
            }
            if (tile.entries != null) {
                for (int j = 0; j < tile.entries.length; ++j) {
                    readEntry: {
                        // Grid cells become ShortPair objects read from the entry's offset. For
                        // kind 2 the entry's last short is also stored as a byte in tileIndex at
                        // row j / columns and column j % columns, so with 20 columns j = 25 lands
                        // at row 1, column 5.
                        if (tile.kind < 3) {
                            tile.entries[j] = new ShortPair(table[i], entryStart + j * entrySize);
                            if (tile.kind % 2 == 0) {
                                mapData.tileIndex[j / tile.columns][j % tile.columns] = (byte)table[i][entryStart + entrySize - 1 + j * entrySize];
                                // A stored -100 is replaced by 0, which the tile queries read as
                                // id 0 with flag 0.
                                if (mapData.tileIndex[j / tile.columns][j % tile.columns] == -100) {
                                    mapData.tileIndex[j / tile.columns][j % tile.columns] = 0;
                                }
                            }
                            break readEntry;
                        }
                        // In table row 4, codes 4000 to 4999 become effect records {code - 4000 +
                        // 10, x, y, code}, so 4003 gives 13. Their entries stay null, which the
                        // drawing code skips. Other codes in row 4 fall through to the MapObject
                        // branch below.
                        if (i == 4) {
                            final short code = table[i][entryStart + j * entrySize];
                            final short x = table[i][entryStart + j * entrySize + 1];
                            final short y = table[i][entryStart + j * entrySize + 2];
                            if (code >= 4000 && code < 5000) {
                                final short[] effect = new short[4];
                                effect[0] = (short)(code - 4000 + 10);
                                effect[1] = x;
                                effect[2] = y;
                                effect[3] = code;
                                if (table[i][entryStart + j * entrySize + 3] != 0) {
                                    mapData.effects.addElement(effect);
                                }
                                break readEntry;
                            }
                        }
                        // None of row 6's entries become MapObjects. Code 5001 is the player
                        // start, 5002 to 5099 are items numbered from 1, 5101 to 5999 are effects
                        // numbered from 101, and 6000 upward are sprites numbered from 0; for
                        // example, 5105 gives effect 105. Code 5100 and codes below 5001 are
                        // dropped.
                        if (i == 6) {
                            final short code = table[i][entryStart + j * entrySize];
                            final short x = table[i][entryStart + j * entrySize + 1];
                            final short y = table[i][entryStart + j * entrySize + 2];
                            if (code == 5001) {
                                mapData.tileCoords[0][0] = x;
                                mapData.tileCoords[0][1] = y;
                            }
                            else if (code > 5001 && code < 5100) {
                                final short[] item = new short[4];
                                item[0] = (short)(code - 5001);
                                item[1] = x;
                                item[2] = y;
                                item[3] = code;
                                mapData.items.addElement(item);
                            }
                            else if (code > 5100 && code < 6000) {
                                final short[] effect = new short[4];
                                effect[0] = (short)(code - 5100 + 100);
                                effect[1] = x;
                                effect[2] = y;
                                effect[3] = code;
                                if (table[i][entryStart + j * entrySize + 3] != 0) {
                                    mapData.effects.addElement(effect);
                                }
                            }
                            else if (code >= 6000 && table[i][entryStart + j * entrySize + 3] != 0) {
                                final short[] sprite = new short[4];
                                sprite[0] = (short)(code - 6000);
                                sprite[1] = x;
                                sprite[2] = y;
                                sprite[3] = code;
                                mapData.sprites.addElement(sprite);
                            }
                        }
                        else {
                            // Rows other than 6, and unmatched codes in row 4, build a MapObject
                            // from the entry's five shorts.
                            tile.entries[j] = new MapObject(table[i], entryStart + j * entrySize);
                        }
                    }
                }
            }
            // Table row i is stored at tiles[i - 1], because row 0 is never read as a section. The
            // final table row is built but not stored.
            if (i < table.length - 1) {
                mapData.tiles[i - 1] = tile;
            }
            ++i;
        }
        return mapData;
    }

    /**
     * Adds dx and dy to the drag offset, then clamps camera plus drag to 0..mapWidth - viewWidth,
     * and likewise for height. For example, with camera X 100 a drag of -150 would reach -50, so
     * dragX becomes -100 and momentumX is cleared.
     */
    public final void scrollBy(final int dx, final int dy) {
        this.momentumX -= dx;
        this.momentumY -= dy;
        this.dragX += dx;
        this.dragY += dy;
        if (this.dragX + Battle.s_cameraX < 0) {
            this.dragX = -Battle.s_cameraX;
            this.momentumX = 0;
        }
        if (this.dragY + Battle.s_cameraY < 0) {
            this.dragY = -Battle.s_cameraY;
            this.momentumY = 0;
        }
        final short mapWidth = this.map.mapWidth;
        final short mapHeight = this.map.mapHeight;
        if (this.dragX + Battle.s_cameraX > mapWidth - this.viewWidth) {
            this.dragX = mapWidth - this.viewWidth - Battle.s_cameraX;
            this.momentumX = 0;
        }
        if (this.dragY + Battle.s_cameraY > mapHeight - this.viewHeight) {
            this.dragY = mapHeight - this.viewHeight - Battle.s_cameraY;
            this.momentumY = 0;
        }
        this.scrolled = true;
    }
    
    /**
     * Arguments are pixel positions, y first. The cell byte is read as unsigned, so a stored -56
     * counts as 200. The last two decimal digits are the tile id, and the hundreds digit is the
     * flag read by getTileFlags and probeMove: 105 gives id 5 and flag 1. Positions past the right
     * or bottom edge return 1; only those two edges are checked.
     */
    public final int getTileId(final int y, final int x) {
        if (y / MapData.tileHeight >= this.map.tileIndex.length) {
            return 1;
        }
        if (x / MapData.tileWidth >= this.map.tileIndex[0].length) {
            return 1;
        }
        return (this.map.tileIndex[y / MapData.tileHeight][x / MapData.tileWidth] & 0xFF) % 100;
    }
    
    /**
     * Same cell lookup as getTileId but returns the hundreds digit, so a stored -56 (200) gives 2.
     * Past the right or bottom edge it returns 1.
     */
    public final int getTileFlags(final int y, final int x) {
        if (y / MapData.tileHeight >= this.map.tileIndex.length) {
            return 1;
        }
        if (x / MapData.tileWidth >= this.map.tileIndex[0].length) {
            return 1;
        }
        return (this.map.tileIndex[y / MapData.tileHeight][x / MapData.tileWidth] & 0xFF) / 100;
    }

    /**
     * The probe point is the bottom centre of the actor's frame. It returns 1 when the target
     * tile's flag digit is 1, 2 when the hero would touch a live (state 0) actor whose
     * obstacle is 1, and 0 otherwise. Only the hero is tested against actors.
     */
    public final int probeMove(final Actor actor, final int step, final int direction) {
        // The probe point moves one step in the given direction before the test. For example, a
        // sprite at y 100 with height 32 moving down (17) by 4 probes y 136.
        int probeX = actor.getX() + actor.sprite.getWidth() / 2;
        int probeY = actor.getY() + actor.sprite.getHeight();
        final int lastColumn = this.map.tileIndex[0].length - 1;
        final int lastRow = this.map.tileIndex.length - 1;
        // Direction codes: 13 is up, 17 down, 12 left, 15 right. 28, 25, 32 and 29 are diagonals
        // that step on both axes. Any other code probes the current spot.
        switch (direction) {
            case 13: {
                probeY -= step;
                break;
            }
            case 17: {
                probeY += step;
                break;
            }
            case 12: {
                probeX -= step;
                break;
            }
            case 15: {
                probeX += step;
                break;
            }
            case 28: {
                probeX += step;
                probeY -= step;
                break;
            }
            case 25: {
                probeY -= step;
                probeX -= step;
                break;
            }
            case 32: {
                probeY += step;
                probeX += step;
                break;
            }
            case 29: {
                probeX -= step;
                probeY += step;
                break;
            }
        }
        // The cell is clamped into the grid, so a probe off the map tests the nearest edge cell.
        // The actor test below still uses the unclamped probe point.
        int column = probeX / MapData.tileWidth;
        int row = probeY / MapData.tileHeight;
        int clampedColumn;
        if (column > lastColumn) {
            clampedColumn = lastColumn;
        }
        else if (column < 0) {
            clampedColumn = 0;
        }
        else {
            clampedColumn = column;
        }
        column = clampedColumn;
        final int clampedRow;
        if (row > lastRow) {
            clampedRow = lastRow;
        }
        else if (row < 0) {
            clampedRow = 0;
        }
        else {
            clampedRow = row;
        }
        row = clampedRow;
        if (row > -1 && row <= lastRow && column > -1 && column <= lastColumn) {
            final int flags = (this.map.tileIndex[row][column] & 0xFF) / 100;
            if (flags == 1) {
                return 1;
            }
        }
        // The hero is blocked when a 2x2 box at the probe point meets a 10-pixel band around
        // another actor's bottom edge, running from 5 above that edge to 5 below it.
        if (actor == GameCanvas.hero) {
            for (int i = 0; i < this.actors.size(); ++i) {
                final Actor other = (Actor)this.actors.elementAt(i);
                if (other.state == 0 && other.obstacle == 1 && GameUtil.rectsOverlap(probeX, probeY, 2, 2, other.getX(), other.getY() + other.getHeight() - 5, other.getWidth(), 10)) {
                    return 2;
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Casts each non-null entry to MapObject, so layer must index an object section. Objects
     * outside the band from offsetY to offsetY + height are skipped, and an object whose image is
     * missing only prints its image id.
     */
    private void drawObjects(final Graphics graphics, final int layer, final int n2, final int offsetY, final int width, final int height, final int scrollX, final int scrollY) {
        final Tile tile;
        if ((tile = this.map.tiles[layer]) == null || tile.entries == null) {
            return;
        }
        graphics.setClip(0, 0, width, height);
        for (int i = 0; i < tile.entries.length; ++i) {
            final MapObject mapObject = (MapObject)tile.entries[i];
            if (mapObject != null) {
                // Objects are placed relative to the scroll (scrollX, scrollY). The vertical offset
                // offsetY is applied only at draw time, so culling compares against the band from
                // offsetY down.
                final int x = mapObject.x - scrollX;
                final int y = mapObject.y - scrollY;
                if (!GameUtil.rectsOverlap(x, y, mapObject.width, mapObject.height, 0, offsetY, width, height)) {
                    continue;
                }
                final GameImage bigImage;
                if ((bigImage = ResourceManager.getBigImageSafe(mapObject.imageId)) == null || graphics == null) {
                    System.out.println("\u00fb\ufffd\ufffd\u037c\u01ac=" + mapObject.imageId);
                }
                else {
                    GraphicsUtil.drawImageFull(graphics, bigImage, x, y - offsetY, (byte)0);
                }
            }
        }
    }
    
    /**
     * Paints every cell of grid tiles[0] row by row, clipping to each cell. firstValue picks the
     * sheet image and secondValue the cell within it, read as ten cells per sheet row. So value 23
     * copies from sheet column 3, row 2, that is from (3 * tileWidth, 2 * tileHeight). Cells whose
     * sheet is not loaded are skipped.
     */
    private void drawTiles(final Graphics graphics, final int n, final int offsetY, final int width, final int height) {
        final Tile tile = this.map.tiles[0];
        for (int i = 0; i < tile.rows; ++i) {
            final int cellY = i * MapData.tileHeight;
            for (int j = 0; j < tile.columns; ++j) {
                final int cellX = j * MapData.tileWidth;
                final ShortPair shortPair = (ShortPair)tile.entries[i * tile.columns + j];
                GraphicsUtil.clipRectToBounds(graphics, cellX, cellY - offsetY, MapData.tileWidth, MapData.tileHeight, 0, 0, width, height, false);
                final GameImage bigImageSafe;
                if ((bigImageSafe = ResourceManager.getBigImageSafe(shortPair.firstValue)) != null) {
                    GraphicsUtil.drawImageRegion(graphics, bigImageSafe, cellX, cellY - offsetY, shortPair.secondValue % 10 * MapData.tileWidth, shortPair.secondValue / 10 * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, (byte)0);
                }
            }
        }
    }
    
    /**
     * useBuffer ends at 1, or at 0 on device profile 4, where no buffer is built. In mode code 0
     * the whole map, tiles plus object layers 1 to 3, is baked at full size. Otherwise only tiles
     * and layer 3 objects are baked, shifted up by statTable column 7, and the buffer height loses
     * that amount unless column 8 is -1. For example, a 480-high map with 80 in column 7 gives a
     * 400-high buffer with map y 80 at its top.
     */
    public final void renderMap(final Graphics graphics) {
        this.buffer.image = null;
        if (ResourceManager.statTable[this.mapId - 1][6] == 1) {
            this.useBuffer = 2;
        }
        else {
            this.buffer.image = null;
            this.useBuffer = 0;
        }
        this.useBuffer = 1;
        if (MyMIDlet.deviceProfile == 4) {
            this.useBuffer = 0;
        }
        if (this.useBuffer > 0) {
            if (MyMIDlet.modeCode == 0) {
                // Object layers are drawn after the tiles so they cover them; drawObjects returns
                // early for a layer with no entries.
                this.buffer.image = GraphicsUtil.createImage(this.map.mapWidth, this.map.mapHeight);
                final Graphics bufferGraphics = this.buffer.image.getGraphics();
                GraphicsUtil.fillRect(bufferGraphics, 0, 0, this.map.mapWidth, this.map.mapHeight, this.fillColor);
                this.drawTiles(bufferGraphics, 0, 0, this.map.mapWidth, this.map.mapHeight);
                this.drawObjects(bufferGraphics, 1, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
                this.drawObjects(bufferGraphics, 2, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
                this.drawObjects(bufferGraphics, 3, 0, 0, this.map.mapWidth, this.map.mapHeight, 0, 0);
            }
            else {
                int bufferHeight;
                if (ResourceManager.statTable[this.mapId - 1][8] == -1) {
                    bufferHeight = this.map.mapHeight;
                }
                else {
                    bufferHeight = this.map.mapHeight - ResourceManager.statTable[this.mapId - 1][7];
                }
                this.buffer.image = GraphicsUtil.createImage(this.map.mapWidth, bufferHeight);
                final Graphics bufferGraphics = this.buffer.image.getGraphics();
                GraphicsUtil.fillRect(bufferGraphics, 0, 0, this.map.mapWidth, bufferHeight, this.fillColor);
                this.drawTiles(bufferGraphics, 0, ResourceManager.statTable[this.mapId - 1][7], this.map.mapWidth, bufferHeight);
                this.drawObjects(bufferGraphics, 3, 0, ResourceManager.statTable[this.mapId - 1][7], this.map.mapWidth, bufferHeight, 0, 0);
            }
        }
    }
    
    /**
     * Clears the screen, centres the camera on the hero once for the frame, then draws the buffer
     * at the scroll position and the live layers over it. With a panel open the map area is
     * blacked out, and only the layer 3 actors are drawn over it. The shake countdown drops after
     * drawing, so this frame used the offset that centerCamera just applied.
     */
    public final void paintWorld(final Graphics graphics) {
        GraphicsUtil.fillRectChecked(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, this.fillColor);
        if (MyMIDlet.deviceProfile == 12) {
            this.useBuffer = 0;
        }
        this.useBuffer = 1;
        if (this.useBuffer > 0) {
            centerCamera(GameCanvas.hero, 0, 0, this.viewWidth, this.viewHeight);
            if (GameCanvas.panel != null) {
                GraphicsUtil.fillRectChecked(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
            }
            if (GameCanvas.panel == null) {
                GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                if (MyMIDlet.modeCode == 0) {
                    GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                    GraphicsUtil.drawImageRegion(graphics, this.buffer, 0, 0, this.getScrollX(), this.getScrollY(), this.viewWidth, this.viewHeight, (byte)0);
                }
                else {
                    // In the split mode the parallax layers 1 and 2 are drawn live. The buffer is
                    // then blitted below the top statTable column 7 pixels, and layer 3 objects
                    // fill that top band live at the current scroll.
                    this.drawPass(graphics, 1);
                    this.drawPass(graphics, 2);
                    GraphicsUtil.clipToDisplay(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                    GraphicsUtil.drawImageRegion(graphics, this.buffer, 0, ResourceManager.statTable[this.mapId - 1][7], this.getScrollX(), this.getScrollY(), this.viewWidth, this.viewHeight, (byte)0);
                    this.drawObjects(graphics, 3, 0, 0, this.viewWidth, ResourceManager.statTable[this.mapId - 1][7], this.getScrollX(), this.getScrollY());
                }
            }
            // Pass 3 paints the depth-sorted actors over the map; pass 4 draws layer 4 on top only
            // while no panel is open.
            this.drawPass(graphics, 3);
            if (GameCanvas.panel == null) {
                this.drawPass(graphics, 4);
            }
            if (Battle.shakeFrames > 0) {
                --Battle.shakeFrames;
            }
        }
        else {
            if (GameCanvas.panel != null) {
                GraphicsUtil.fillRectChecked(graphics, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
            }
            else {
                this.drawPass(graphics, 0);
                this.drawPass(graphics, 1);
                this.drawPass(graphics, 2);
            }
            this.drawPass(graphics, 3);
            if (GameCanvas.panel == null) {
                this.drawPass(graphics, 4);
            }
            if (Battle.shakeFrames > 0) {
                --Battle.shakeFrames;
            }
        }
    }

    /**
     * In unbuffered mode the camera is recentred on every pass. With scroll X 300, layer 1 is
     * offset by 30 and layer 2 by 150; the vertical scroll is never scaled.
     */
    private void drawPass(final Graphics graphics, final int layer) {
        final int width = this.viewWidth;
        final int height = this.viewHeight;
        final Actor hero = GameCanvas.hero;
        if (this.useBuffer == 0) {
            centerCamera(hero, 0, 0, width, height);
        }
        // layers 1 and 2 scroll slower for a parallax effect
        if (layer == 1) {
            this.drawLayer(graphics, layer, 0, 0, width, height, this.getScrollX() / 10, this.getScrollY(), hero, this.map.tracksReveal, false);
        }
        else if (layer == 2) {
            this.drawLayer(graphics, layer, 0, 0, width, height, this.getScrollX() / 2, this.getScrollY(), hero, this.map.tracksReveal, false);
        }
        else {
            this.drawLayer(graphics, layer, 0, 0, width, height, this.getScrollX(), this.getScrollY(), hero, this.map.tracksReveal, false);
        }
    }
    
    /**
     * Draws one layer into the view rectangle at (left, top). Grid layers paint each visible cell
     * from its sprite sheet, object layers paint each on-screen object, and layer 3 also paints
     * the actors. setClipDirectly is passed through to clipRectOrSet.
     */
    private void drawLayer(final Graphics graphics, final int layer, final int left, final int top, final int width, final int height, final int scrollX, final int scrollY, final Actor focus, final boolean trackReveal, final boolean setClipDirectly) {
        final int originX = 0;
        final int originY = 0;
        int clipX;
        int clipY;
        int windowWidth;
        int windowHeight;
        int windowX;
        int windowY;
        // When the map tracks reveal state and layer 0 is drawn live, only a 72x72 window centred
        // on the focus actor is drawn fresh. For example a 24-wide actor starts the window 24
        // pixels to its left.
        if (trackReveal && this.useBuffer <= 0 && layer == 0) {
            // only a 72x72 area around the focus actor is visible
            clipX = toScreenX(focus, left, scrollX) - (72 - focus.getWidth()) / 2;
            clipY = toScreenY(focus, top, scrollY) - (72 - focus.getHeight()) / 2;
            windowWidth = 72;
            windowHeight = 72;
            windowX = clipX;
            windowY = clipY;
        }
        else {
            clipX = left;
            clipY = top;
            windowWidth = width;
            windowHeight = height;
            windowX = originX;
            windowY = originY;
        }
        // Nothing of the section is drawn unless the map has a section at this index with entries;
        // the actor pass for layer 3 still runs.
        if (layer < this.map.tiles.length && this.map.tiles[layer] != null && this.map.tiles[layer].entries != null) {
            final Tile tile = this.map.tiles[layer];
            // Grid layers return at once when GameCanvas2.running is false. A cell is drawn when
            // it meets the window, or, with reveal tracking, when it is already revealed and lies
            // in the view. A sheet id or cell below 0 leaves it blank.
            if (tile.kind < 3) {
                if (!GameCanvas2.running) {
                    return;
                }
                for (int i = 0; i < tile.rows; ++i) {
                    final int cellY = i * MapData.tileHeight - scrollY;
                    for (int j = 0; j < tile.columns; ++j) {
                        final int cellX = j * MapData.tileWidth - scrollX;
                        if (((cellY + MapData.tileHeight >= windowY && cellY <= windowY + windowHeight && cellX + MapData.tileWidth >= windowX && cellX <= windowX + windowWidth) || (trackReveal && this.map.revealed[i][j] && cellY + MapData.tileHeight >= originX && cellY <= originY + height && cellX + MapData.tileWidth >= originX && cellX <= originX + width)) && tile.entries[i * tile.columns + j] != null) {
                            final int sheetId;
                            if ((sheetId = ((ShortPair)tile.entries[i * tile.columns + j]).firstValue) > -1) {
                                final int sheetCell;
                                if ((sheetCell = ((ShortPair)tile.entries[i * tile.columns + j]).secondValue) > -1) {
                                    // Revealed cells are clipped to the whole view instead of the
                                    // window, so in live mode they keep showing outside the 72x72
                                    // area.
                                    if (trackReveal && this.map.revealed[i][j] && this.useBuffer == 0) {
                                        if (GraphicsUtil.clipRectOrSet(graphics, cellX + left, cellY + top, MapData.tileWidth, MapData.tileHeight, originX, originY, this.viewWidth, this.viewHeight, setClipDirectly)) {
                                            GraphicsUtil.drawImageRegion(graphics, ResourceManager.getBigImageSafe(sheetId), cellX + left, cellY + top, sheetCell % 10 * MapData.tileWidth, sheetCell / 10 * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, (byte)0);
                                        }
                                    }
                                    else if (GraphicsUtil.clipRectOrSet(graphics, cellX + left, cellY + top, MapData.tileWidth, MapData.tileHeight, clipX, clipY, windowWidth, windowHeight, setClipDirectly)) {
                                        GraphicsUtil.drawImageRegion(graphics, ResourceManager.getBigImageSafe(sheetId), cellX + left, cellY + top, sheetCell % 10 * MapData.tileWidth, sheetCell / 10 * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, (byte)0);
                                        if (trackReveal && this.useBuffer == 0) {
                                            // A cell drawn inside the window is marked revealed,
                                            // so it stays drawn after the focus actor moves away.
                                            this.map.revealed[i][j] = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (layer != 5 && GameCanvas.panel == null && (this.useBuffer == 0 || layer != 3)) {
                for (int k = 0; k < tile.entries.length; ++k) {
                    final MapObject mapObject;
                    if ((mapObject = (MapObject)tile.entries[k]) != null) {
                        final int x = mapObject.x - scrollX + left;
                        final int y = mapObject.y - scrollY + top;
                        final GameImage bigImage;
                        if ((bigImage = ResourceManager.getBigImage(mapObject.imageId)) != null && GameUtil.rectsOverlap(x, y, bigImage.image.getWidth(), bigImage.image.getHeight(), left, top, width, height) && GameCanvas2.running) {
                            GraphicsUtil.clipToDisplay(graphics, x, y, bigImage.image.getWidth(), bigImage.image.getHeight());
                            GraphicsUtil.drawImageFull(graphics, bigImage, x, y, (byte)0);
                        }
                    }
                }
            }
        }
        // Layer 3 also draws actors in two loops: collect those on screen, then sort them by
        // bottom edge and paint them.
        if (layer == 3) {
            byte crowdCount = 0;
            System.currentTimeMillis();
            // Dead (state 2) actors are never drawn. Visible actors are collected, and at most
            // about 100 actors on side 1 with hasAura 0, other than the hero, are counted in.
            if (this.actors != null && this.actors.size() > 0) {
                final Vector visible = new Vector();
                System.currentTimeMillis();
                for (int l = 0; l < this.actors.size(); ++l) {
                    final Actor actor;
                    if ((actor = (Actor)this.actors.elementAt(l)).state != 2) {
                        final int screenX = toScreenX(actor, left, scrollX);
                        final int screenY = toScreenY(actor, top, scrollY);
                        // The test is on the count, not on the actor. Once crowdCount passes 100,
                        // no further actor of any kind is collected.
                        if ((screenX + actor.getWidth() >= left && screenX < left + width) && (screenY + actor.getHeight() >= top && screenY < top + height) && crowdCount <= 100) {
                            visible.addElement(actor);
                            if (actor.hasAura == 0 && actor != GameCanvas.hero && actor.side == 1) {
                                ++crowdCount;
                            }
                        }
                    }
                }
                System.currentTimeMillis();
                final Vector sorted = sortByDepth(visible);
                System.currentTimeMillis();
                // crowdCount carries over from the collection loop, so if it passed 100 there,
                // every crowd actor (side 1, hasAura 0, not the hero) is skipped here. Each live
                // non-hero actor painted also raises the count, which can skip crowd actors later
                // in depth order.
                for (int k = 0; k < sorted.size(); ++k) {
                    final Object element;
                    if (!((element = sorted.elementAt(k)) instanceof Actor)) {
                        continue;
                    }
                    final Actor actor;
                    final int screenX = toScreenX(actor = (Actor)element, left, scrollX);
                    final int screenY = toScreenY(actor, top, scrollY);
                    if ((screenX + actor.getWidth() < left || screenX >= left + width) || (screenY + actor.getHeight() < top || screenY >= top + height)) {
                        continue;
                    }
                    if (actor != GameCanvas.hero && actor.hasAura == 0 && actor.side == 1 && crowdCount > 100) {
                        continue;
                    }
                    actor.paintUnit(graphics, screenX, screenY, left, top, width, height);
                    if (actor.state == 0 && actor != GameCanvas.hero) {
                        ++crowdCount;
                    }
                }
                System.currentTimeMillis();
            }
            if (trackReveal && layer == 2) {
                final Tile tileLayer = this.map.tiles[0];
                int firstRow = scrollY / MapData.tileHeight;
                int endRow = scrollY / MapData.tileHeight + this.viewHeight / MapData.tileHeight;
                if (firstRow > 0) {
                    --firstRow;
                }
                if (endRow < tileLayer.rows - 1) {
                    ++endRow;
                }
                int firstColumn = scrollX / MapData.tileWidth;
                int endColumn = (scrollX + this.viewWidth) / MapData.tileWidth;
                if (firstColumn > 0) {
                    --firstColumn;
                }
                if (endColumn < tileLayer.columns - 1) {
                    ++endColumn;
                }
                for (int row = firstRow; row < endRow; ++row) {
                    final int cellY = row * MapData.tileHeight - scrollY;
                    for (int column = firstColumn; column < endColumn; ++column) {
                        final int cellX = column * MapData.tileWidth - scrollX;
                        if (trackReveal && !this.map.revealed[row][column] && cellY + MapData.tileHeight >= 0 && cellY <= height + 0 && cellX + MapData.tileWidth >= 0 && cellX <= width + 0 && GraphicsUtil.clipRect(graphics, cellX + left, cellY + top, MapData.tileWidth, MapData.tileHeight, 0, 0, this.viewWidth, this.viewHeight)) {
                            GraphicsUtil.fillRectChecked(graphics, cellX + left, cellY + top, MapData.tileWidth, MapData.tileHeight, 0);
                        }
                    }
                }
            }
        }
    }

    // insertion sort by bottom edge so lower things are drawn later
    private static Vector sortByDepth(final Vector drawables) {
        // Sorts in place and returns the same Vector; elements must be Actor or MapObject, or the
        // cast fails. Equal bottoms keep their order because a shift needs a strictly smaller
        // bottom: bottoms 50, 30, 40 become 30, 40, 50.
        for (int i = 1; i < drawables.size(); ++i) {
            int j = i - 1;
            final Object element;
            int bottom;
            if ((element = drawables.elementAt(i)) instanceof Actor) {
                bottom = ((Actor)element).getY() + ((Actor)element).getHeight();
            }
            else {
                bottom = ((MapObject)element).y + ((MapObject)element).height;
            }
            int prevBottom;
            if (drawables.elementAt(j) instanceof Actor) {
                prevBottom = ((Actor)drawables.elementAt(j)).getY() + ((Actor)drawables.elementAt(j)).getHeight();
            }
            else {
                prevBottom = ((MapObject)drawables.elementAt(j)).y + ((MapObject)drawables.elementAt(j)).height;
            }
            while (bottom < prevBottom) {
                drawables.setElementAt(drawables.elementAt(j), j + 1);
                --j;
                if (j == -1) {
                    break;
                }
                if (drawables.elementAt(j) instanceof Actor) {
                    prevBottom = ((Actor)drawables.elementAt(j)).getY() + ((Actor)drawables.elementAt(j)).getHeight();
                }
                else {
                    prevBottom = ((MapObject)drawables.elementAt(j)).y + ((MapObject)drawables.elementAt(j)).height;
                }
            }
            drawables.setElementAt(element, j + 1);
        }
        return drawables;
    }
    
    /**
     * Moves the sprite by step pixels along one of the four straight direction codes used by
     * probeMove; diagonal and other codes do nothing. Right and down stop one pixel short of the
     * far edge: on a 320-wide map a 24-wide sprite past x 296 is reset to 295. Left stops at 0. Up
     * is clamped only once the sprite's bottom goes above 0, and the sprite then sits just above
     * the map at y = -height.
     */
    public static void moveActor(final Actor actor, final int step, final int direction) {
        switch (direction) {
            case 12: {
                actor.sprite.x -= step;
                if (actor.sprite.x < 0) {
                    actor.sprite.x = 0;
                    return;
                }
                break;
            }
            case 15: {
                actor.sprite.x += step;
                if (actor.sprite.x > GameCanvas.worldState.map.mapWidth - actor.sprite.getWidth()) {
                    actor.sprite.x = (short)(GameCanvas.worldState.map.mapWidth - actor.sprite.getWidth() - 1);
                    return;
                }
                break;
            }
            case 13: {
                actor.sprite.y -= step;
                if (actor.getY() + actor.getHeight() < 0) {
                    actor.sprite.y = (short)(0 - actor.getHeight());
                    return;
                }
                break;
            }
            case 17: {
                actor.sprite.y += step;
                if (actor.sprite.y > GameCanvas.worldState.map.mapHeight - actor.sprite.getHeight()) {
                    actor.sprite.y = (short)(GameCanvas.worldState.map.mapHeight - actor.sprite.getHeight() - 1);
                    return;
                }
                break;
            }
        }
    }
    
    /**
     * Without an actor, the camera sits at the negated origin. Otherwise it centres on the actor
     * and clamps to 0..mapWidth - view width (and likewise for height). For example, with a
     * 240-pixel view the centre x 50 gives camera 0.
     */
    private static void centerCamera(final Actor actor, final int originX, final int originY, final int width, final int height) {
        // originX and originY are used only when there is no actor; an actor without a sprite
        // leaves the camera unchanged.
        if (actor == null) {
            Battle.s_cameraX = -originX;
            Battle.s_cameraY = -originY;
            return;
        }
        if (actor.sprite == null) {
            return;
        }
        final int centreX;
        if ((centreX = actor.getX() + actor.getWidth() / 2) < width / 2) {
            Battle.s_cameraX = 0;
        }
        else if (centreX > GameCanvas.worldState.map.mapWidth - width / 2) {
            Battle.s_cameraX = GameCanvas.worldState.map.mapWidth - width;
        }
        else {
            Battle.s_cameraX = centreX - width / 2;
        }
        final int centreY;
        if ((centreY = actor.getY() + actor.getHeight() / 2) < height / 2) {
            Battle.s_cameraY = 0;
        }
        else if (centreY > GameCanvas.worldState.map.mapHeight - height / 2) {
            Battle.s_cameraY = GameCanvas.worldState.map.mapHeight - height;
        }
        else {
            Battle.s_cameraY = centreY - height / 2;
        }
        // The shake offset is added after clamping, so it can push the camera above the map's top.
        // With shakeFrames at 1 the camera Y drops by 15.
        if (Battle.shakeFrames > 0) {
            Battle.s_cameraY += Battle.shakeTable[Battle.shakeFrames - 1];
        }
    }
    
    /**
     * Converts map to screen coordinates: an actor at x 130 with scroll 100 and left 0 lands at
     * screen x 30.
     */
    private static int toScreenX(final Actor actor, final int left, final int scrollX) {
        return left + (actor.getX() - scrollX);
    }
    
    private static int toScreenY(final Actor actor, final int top, final int scrollY) {
        return top + (actor.getY() - scrollY);
    }
    
    static {
        // Entries 1, 3 and 5 of shakeTable stay 0, so counting shakeFrames down from 6 applies
        // offsets of 0, -5, 0, -10, 0 and -15 over six frames.
        Battle.s_cameraX = 0;
        Battle.s_cameraY = 0;
        Battle.shakeFrames = 0;
        (Battle.shakeTable = new byte[6])[0] = -15;
        Battle.shakeTable[2] = -10;
        Battle.shakeTable[4] = -5;
    }
}
