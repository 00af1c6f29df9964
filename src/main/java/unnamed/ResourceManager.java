/*
 * Loads the game's bundled data, which means tables, strings, fonts, images, music streams and
 * draw scripts, into static fields, and turns table rows into actor stats, buffs and skills.
 * loadAllResources reads the single album /d.dat and assigns its numbered entries to the tables,
 * so calls such as getStageRow, createBuff, loadRoleStats and getScript depend on it having run
 * first. Images go into shared slot arrays and caches: imagesById, bigImages, uiImages and
 * sceneImageCache. loadSceneResources preloads entries by key, and clearLoadedKeys later nulls
 * them by the same keys. Buff state lives in buffLists[0], and the buffs of types 3 and 4 are
 * mirrored into buffSlots.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager {
    /**
     * Set true once cha.dat has been read. It is set back to false when reading the file throws,
     * but not when only the font parsing fails.
     */
    public static boolean datLoaded = false;
    public static String[] messages = null;
    private static String[] conxTexts = null;
    public static String[] names = null;
    public static GameImage[] flashImages = null;
    public static GameImage[][] effectImages = null;
    public static GameImage[][] skillImages = null;
    /**
     * Filled by loadLogoImages, one slot per entry of logo.dat in order. Emptied again by
     * clearImageCache.
     */
    public static GameImage[] logoImages = new GameImage[20];
    public static InputStream musicStreams[] = null;
    /**
     * Keyed by resource path. The ui and head loaders put the raw album entry here under an
     * image's path just before calling GameUtil.loadImage with that path, and remove it right
     * after.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Indexed by image id and filled by getImage and by the 'p' keys of loadSceneResources.
     * releaseImages and clearLoadedKeys null slots in it.
     */
    public static GameImage imagesById[] = new GameImage[1120];
    public static GameImage[] uiImages = null;
    private static ObjectCache sceneImageCache = null;
    private static ObjectCache scriptCache = new ObjectCache();
    private static ObjectCache bgCache = new ObjectCache();
    public static short[][] table48 = null;
    /**
     * Filled only by the 'm' keys of loadSceneResources and read through getBigImage.
     */
    private static GameImage[] bigImages = new GameImage[1300];
    public static GameImage[] headImages = null;
    public static Vector eventList = new Vector();
    /**
     * Created lazily by addBuff. Only index 0 is ever used.
     */
    public static Vector[] buffLists = null;
    public static Vector animationGroups = null;
    public static Vector groupVectors = null;
    public static short itemTable[][] = null;
    public static short linkTable[][] = null;
    private static short bg4500[][];
    private static short bg4501[][];
    private static short bg503[][];
    private static short bg504[][];
    public static short mapTable[][] = null;
    public static short dropTable[][] = null;
    public static short shopTable[][] = null;
    private static short petTable[][] = null;
    /**
     * Six tables indexed [column][level - 1]. Slots 0 to 4 come from album entries 0 to 4; slot 5
     * is filled from entry 50 at the very end of loadAllResources.
     */
    private static short stageData[][][] = null;
    private static short spawnTable[][] = null;
    public static short skillTable[][] = null;
    public static short skillOffsets[][] = null;
    public static short expTable[][] = null;
    public static short statTable[][] = null;
    public static short equipTable[][] = null;
    private static short itemAttrTable[][] = null;
    public static short gearTable[][] = null;
    public static short mapIdRemap[][] = null;
    private static short shapeTable[][] = null;
    /**
     * Starts as two empty rows, so containsFlag returns false until row 1 is replaced.
     */
    public static short flagTable[][] = new short[2][0];
    private static short animTable[][] = null;
    private static short soundTable[][] = null;
    private static short roleTable[][] = null;
    private static short weaponTable[][] = null;
    private static short armorTable[][] = null;
    private static short classTable[][] = null;
    private static short skillGroupTable[][] = null;
    public static short comboTable[][] = null;
    public static short effectTable[][] = null;
    public static short stageTable[][] = null;
    public static short shopItemTable[][] = null;
    public static short eventTable[][] = null;
    public static short actionTable[][] = null;
    public static short monsterTable[][];
    public static short levelGroups[][];
    public static short mapGroups[][] = null;
    public static short questTable[][] = null;
    public static short npcTable[][] = null;
    private static short growthTable[][] = null;
    private static byte byteTable[][] = null;
    public static short upgradeLevels[] = null;
    public static ProgressBar[] buffSlots = new ProgressBar[2];
    public static String labelTexts[] = null;
    /**
     * Each element is the key array of one scene loaded with keepKeys set; clearLoadedKeys walks
     * them.
     */
    public static Vector loadedKeys = new Vector();
    private static Vector menuTexts = null;
    private static short layoutRects[][];
    public static short[][] offsetTable;
    public static short rememberedLevel = 0;

  static {
    monsterTable = null;
    // Image ids owned by scripts 1000 and 1001. releaseImages picks the row with scriptId - 1000.
    levelGroups = new short[][] { { 1101, 1102, 1103 }, { 1104, 
        1105, 1106, 1107, 1108, 1109, 1110, 1111, 
        1112 } };
    layoutRects = new short[10][4];
    offsetTable = new short[7][2];
  }

  public static short[] getStageRow(int level, int column) {
    // column selects one of the six stageData tables and level is 1-based. Level 0, or a level
    // past the table, throws rather than returning null.
    return stageData[column][level - 1];
  }

  public static short[] getAnimRow(int animId) {
    // Ids are 1-based, so id 1 reads row 0. An id past the end of the table gives null.
    if (animId - 1 < animTable.length) return animTable[animId - 1]; return null;
  }

  public static short[] getSoundRow(int soundId) {
    // Ids are 1-based. Zero, negative and past-the-end ids give null.
    if ((soundId > 0) && (soundId - 1 < soundTable.length)) return soundTable[(soundId - 1)]; return null;
  }

  public static void loadCharacterData() {
    InputStream is;
    try {
      // The absolute path is resolved from the root of the bundle; the string's class is only a
      // way to reach getResourceAsStream.
      byte[] data = ResourceUtil.readAll(is = "".getClass().getResourceAsStream("/cha.dat"));
      is.close();
      datLoaded = true;
      GameUtil.bitmapFont = new BitmapFont();
      BitmapFont font = GameUtil.bitmapFont;

      try
      {
        // Bytes 0 to 5 hold the cell width and height for ASCII, Han and symbol glyphs, one signed
        // byte each.
        font.asciiWidth = data[0];
        font.asciiHeight = data[1];
        font.hanWidth = data[2];
        font.hanHeight = data[3];
        font.symbolWidth = data[4];
        font.symbolHeight = data[5];

        byte[] lengthBytes = new byte[4];

        // Four 4-byte lengths follow at offsets 6, 10, 14 and 18. They give the sizes of the four
        // blocks that start at offset 22.
        System.arraycopy(data, 6, lengthBytes, 0, 4);
        int asciiLen = BitmapFont.bytesToInt(lengthBytes);

        System.arraycopy(data, 10, lengthBytes, 0, 4);
        int hanLen = BitmapFont.bytesToInt(lengthBytes);

        System.arraycopy(data, 14, lengthBytes, 0, 4);
        int symLen = BitmapFont.bytesToInt(lengthBytes);

        System.arraycopy(data, 18, lengthBytes, 0, 4);
        int idxLen = BitmapFont.bytesToInt(lengthBytes);

        font.asciiBits = new byte[asciiLen];
        font.hanBits = new byte[hanLen];
        font.symbolBits = new byte[symLen];
        font.hanIndex = new byte[idxLen];

        System.arraycopy(data, 22, font.asciiBits, 0, asciiLen);

        // Each block starts where the previous one ends; for example, asciiLen 100 puts the Han
        // bits at offset 122.
        System.arraycopy(data, 
          22 + asciiLen, 
          font.hanBits, 0, hanLen);

        System.arraycopy(data, 
          22 + asciiLen + hanLen, 
          font.symbolBits, 
          0, symLen);

        System.arraycopy(data, 
          22 + asciiLen + hanLen + 
          symLen, 
          font.hanIndex, 0, 
          idxLen);

        // Whatever follows the four blocks becomes symbolChars, so the file has no explicit length
        // for this tail.
        byte[] tail = new byte[data.length - (
          22 + asciiLen + hanLen + symLen + idxLen)];

        System.arraycopy(data, 
          22 + asciiLen + hanLen + symLen + idxLen, 
          tail, 0, tail.length);

        // A parse failure here is swallowed: the font keeps whatever fields were already set, and
        // datLoaded stays true.
        font.symbolChars = tail; } catch (Exception e) {
      }
      // lineHeight is the ASCII glyph height plus one pixel, and charWidth ends up equal to that
      // glyph height.
      GameUtil.lineHeight = ((byte)(GameUtil.bitmapFont.asciiHeight + 1));
      GameUtil.charWidth = ((byte)(GameUtil.lineHeight - 1));
    }
    catch (Exception e)
    {
      datLoaded = false;
    }
  }

  public static boolean containsFlag(int flag) {
    // Linear scan of row 1 only; row 0 is never consulted here.
    for (int i = 0; i < flagTable[1].length; i++) {
      if (flagTable[1][i] == flag) return true;
    }
    return false;
  }

  public static void loadLogoImages() {
    try {
      Vector data = GameEngine.loadSpriteAlbum("/uc/logo.dat");
      for (int i = 0; i < data.size(); i++) {
        // Entry i is registered under /uc/(i + 1104).png, so entry 0 becomes /uc/1104.png, one of
        // the ids listed in levelGroups. Unlike loadUiImages, these cache entries are left in
        // imageCache afterwards.
        imageCache.put("/uc/" + (i + 1104) + ".png", data.elementAt(i));
        GameImage img = new GameImage();

        img.image = GameUtil.loadImage("/uc/" + 
          (i + 1104) + ".png");

        // Each logo image starts at the scaled screen width in slideX.
        img.slideX = GameCanvas2.scaledWidth;

        logoImages[i] = img;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadUiImages() {
    try {
      // The link table is loaded before any sprite images, because getSpriteImage later indexes
      // into uiImages using its column 4.
      loadLinkTable();

      String[] imageNames = GameEngine.loadStrings("/uii.dat");

      Vector imageData = GameEngine.loadSpriteAlbum("/ui.dat");

      // The array is sized by the name count, but each image is stored at the number parsed from
      // its file name. The names in uii.dat must therefore number from 0 up to the count minus
      // one.
      uiImages = new GameImage[imageNames.length];

      for (int i = 0; i < imageNames.length; i++) {
        imageCache.put(imageNames[i], 
          imageData.elementAt(i));
        GameImage img = new GameImage();

        img.image = GameUtil.loadImage(imageNames[i]);
        img.mode = 1;

        uiImages[parseImageIndex(imageNames[i])] = img;

        // The raw entry is dropped once the Image exists, so imageCache does not keep both copies.
        imageCache.remove(imageNames[i]);
      }

      String[] headNames = GameEngine.loadStrings("/headIndex.dat");
      Vector headData = GameEngine.loadSpriteAlbum("/head.dat");
      // One slot larger than the name count, so head images numbered from 1 up to the count still
      // fit.
      headImages = new GameImage[headNames.length + 1];

      for (int i = 0; i < headNames.length; i++) {
        imageCache.put(headNames[i], 
          headData.elementAt(i));
        GameImage img = new GameImage();

        img.image = GameUtil.loadImage(headNames[i]);
        img.mode = 1;

        headImages[parseImageIndex(headNames[i])] = img;

        imageCache.remove(headNames[i]);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static int parseImageIndex(String fileName)
  {
    // The leading character is dropped, and the index is the text between the first remaining '/'
    // and ".png". For example, "/ui/12.png" becomes "ui/12.png" and gives 12, while "/7.png" has
    // no second slash and gives 7.
    String path = fileName.substring(1);

    int start = path.indexOf("/") + 1;
    int end = path.indexOf(".png");

    return Integer.parseInt(path.substring(start, end));
  }

  /**
   * Levels past the table length need 100000000 xp; the xp is two shorts, column 9 shifted
   * up 16 bits plus column 10.
   */
  public static int getLevelXp(int level)
  {
    if (level > stageData[0].length) {
      return 100000000;
    }
    // Column 10 is masked so that a negative short is read as unsigned. For example, column 9 = 1
    // and column 10 = -31072 (0x86A0) give 65536 + 34464 = 100000.
    int xpNeeded = (stageData[0][level - 1][9] << 16) + 
      (stageData[0][level - 1][10] & 0xFFFF);

    return xpNeeded;
  }

  public static ProgressBar createBuff(int buffType)
  {
    // Buff types are 1-based rows of itemTable. Column 4 is the cooldown and fills both the
    // remaining time and the full length, columns 6 and 7 are the level range, and column 9 is
    // both price and weight.
    ProgressBar buff = new ProgressBar();

    buff.itemId = buffType;
    buff.quantity = 1;
    buff.cooldownLeft = itemTable[(buffType - 1)][4];
    buff.cooldownLength = buff.cooldownLeft;
    buff.minLevel = itemTable[(buffType - 1)][6];
    buff.maxLevel = itemTable[(buffType - 1)][7];
    buff.price = itemTable[(buffType - 1)][9];
    buff.weight = buff.price;
    return buff;
  }

  public static void releaseImages(int scriptId)
  {
    short[] imageIds;
    String prefix = "/mo/";

    // The id ranges match those of getScript: under 100 uses monsterTable[id], 100 to 599 uses
    // questTable[id - 101], 600 to 999 uses npcTable[id - 601], and 1000 to 1999 uses levelGroups
    // with the /uc/ prefix. From 2000 upwards the table is mapGroups[id % 1000], so 2003 uses row
    // 3.
    if (scriptId < 1000) {
      if (scriptId < 100) {
        imageIds = monsterTable[scriptId];
      }
      else if (scriptId < 600) {
        imageIds = questTable[(scriptId - 101)];
      }
      else {
        imageIds = npcTable[(scriptId - 601)];
      }
    }
    else if (scriptId >= 2000) {
      imageIds = mapGroups[(scriptId % 1000)];
    } else {
      prefix = "/uc/";
      imageIds = levelGroups[(scriptId - 1000)];
    }

    // A null row means the script owns no images. Only slots that are currently filled are nulled,
    // and only their path is removed from imageCache.
    if (imageIds != null) {
      for (int i = 0; i < imageIds.length; i++) {
        if (imagesById[imageIds[i]] != null)
        {
          imagesById[imageIds[i]] = null;

          imageCache.remove(prefix + 
            new StringBuffer(String.valueOf(imageIds[i])).append(".png").toString());
        }
      }
    }
  }

  /**
   * A positive variant names the palette (variant + 100) * 100000 + imageId, e.g. variant 1 with
   * id 5 gives 10100005; no palette is applied, so the file and the cache slot are the plain
   * imageId's.
   */
  public static GameImage getImage(short imageId, short scriptId, int variant)
  {
    int paletteId = imageId;
    if (variant > 0) {
      paletteId = (variant + 100) * 100000 + paletteId;
    }

    GameImage img;

    // A filled slot is returned as it is, whatever the scriptId or variant.
    if ((img = imagesById[imageId]) == null) {
      img = new GameImage();
      img.mode = 1;
      try {
        // For ids 1000 to 1999 and from 2000 upwards, the new GameImage is stored in its slot even
        // when loadImageSafe returned null. Later calls then get that empty entry back without
        // retrying.
        if ((scriptId >= 1000) && (scriptId < 2000)) {
          String pngPath = "/uc/" + 
            imageId + ".png"; 
            String palettePath = "/uc/" + paletteId + ".ptl";
          img.image = loadImageSafe(pngPath);
          imagesById[imageId] = img; } else { if (scriptId >= 2000)
          {
            String pngPath = "/mo/" + 
              imageId + ".png"; 
              String palettePath = "/mo/" + paletteId + ".ptl";

            img.image = loadImageSafe(pngPath);
            imagesById[imageId] = img;
          }
          else
          {
            String pngPath = "/mo/" + 
              imageId + ".png"; 
              String palettePath = "/m/" + paletteId + ".ptl";

            img.image = loadImageSafe(pngPath);
            // For scripts under 1000, a null image that is not flagged as failed is flagged, and
            // null is returned without filling the slot, so a later call tries the load again.
            if ((img.image != null) || (img.loadFailed))
            {
              imagesById[imageId] = img;
            }
            else
            {
              img.loadFailed = true;

              return null;
            }
          }
        }
      }
      catch (Exception e)
      {
        // When anything throws, the new GameImage is returned without being stored in imagesById.
        e.printStackTrace();

        "Error loading Image ".concat(
          new StringBuffer(String.valueOf(imageId)).toString());
      }
    }

    return img;
  }

  /**
   * stackMode == 1 always appends a new entry, even if that type is already present; any other
   * stackMode adds to an existing entry of the type or creates one.
   */
  public static void addBuff(int type, int stackMode)
  {
    if (buffLists == null) {
      buffLists = new Vector[1];
      buffLists[0] = new Vector();
    }

    ProgressBar buff;
    if (stackMode == 1)
    {
      // createBuff reads itemTable, so loadAllResources must have run before any buff is added.
      buff = createBuff(type);
      buffLists[0].addElement(buff);
    }
    else
    {
      boolean found = false;
      for (int i = 0; i < buffLists[0].size(); i++) {
        buff = (ProgressBar)buffLists[0].elementAt(i);
        if (buff.itemId == type) {
          buff.quantity += 1;
          found = true;
          break;
        }
      }
      if (!found) {
        buff = createBuff(type);
        buffLists[0].addElement(buff);
      }
      // Only this branch refreshes buffSlots; after a stackMode 1 append, the slots are refreshed
      // at the next refreshBuffs or stacking call.
      updateBuffSlots();
    }
  }

  public static void refreshBuffs()
  {
    // updateBuffSlots only ever sets slots and never clears them. A slot therefore keeps its last
    // buff even after that type is gone from the list.
    updateBuffSlots();

    if (buffSlots[0] != null) {
      // Each bound slot has its cooldown restarted at its full length.
      ProgressBar slot;
      (slot = buffSlots[0]).cooldownLeft = slot.cooldownLength;
    }
    if (buffSlots[1] != null) {
      ProgressBar slot;
      (slot = buffSlots[1]).cooldownLeft = slot.cooldownLength;
    }
  }

  private static void updateBuffSlots()
  {
    // Slot 0 mirrors the first buff of type 3 and slot 1 the first buff of type 4, both found by
    // linear search.
    if (hasBuff(3)) {
      buffSlots[0] = findBuff(3);
    }
    if (hasBuff(4))
      buffSlots[1] = findBuff(4);
  }

  /**
   * Non-hero actors are looked up in spawnTable: first the row whose column 0 equals modelId, then
   * the following rows with column 0 of 1000 or more, until one matches baseSpawnId; a row below
   * 1000 starts the next group.
   */
  public static Actor loadRoleStats(Actor actor)
  {
    // The hero takes fixed values from stageData[0] for its current level, while every other actor
    // is built from its spawnTable row, scaled by the role's growth row.
    if (actor != GameCanvas.hero) {
      int modelId = actor.modelId;
      int spawnId = actor.baseSpawnId;
      short[] stats = null;
      short[] row = null;
      int found = -1;
      for (int i = 0; i < spawnTable.length; i++) {
        if (spawnTable[i][0] == modelId) {
          found = i;
          break;
        }
      }
      if (found != -1) {
        for (int i = found + 1; i < spawnTable.length; i++)
        {
          if (spawnTable[i][0] < 1000) {
            break;
          }

          if (spawnTable[i][0] == spawnId) {
            row = spawnTable[i];
            break;
          }
        }
      }
      if (row == null) {
        return actor;
      }
      // Spawn row columns: 1 is the level and 2 the stageData table, which together pick the stats
      // row; 3 is the category, 4 the roleId, 5 the weaponTable row and 6 the animation. Columns 7
      // to 12 are flags and behaviour bytes.
      actor.animId = row[6];
      actor.flags = row[7];
      stats = getStageRow(row[1], row[2]);
      actor.roleId = row[4];
      actor.category = (byte)row[3];
      actor.rank = (byte)row[8];
      actor.variant = (byte)row[2];
      actor.level = (byte)row[1];
      actor.passive = (byte)row[9];
      actor.actionSpeed = (byte)row[10];
      actor.mode = (byte)row[11];
      actor.priority = (byte)row[12];

      short[] growthRow = null;
      byte roleType = actor.category;
      // The first roleTable row whose column 0 equals the category supplies the growth rates. Each
      // stats column is scaled by a growth column a fixed step further on, for example stats[2]
      // with growthRow[3] and stats[15] with growthRow[17].
      for (int i = 0; i < roleTable.length; i++) {
        if (roleTable[i][0] == roleType) {
          growthRow = roleTable[i];
          break;
        }
      }

      actor.minDamage = scaleStat(stats[2], growthRow[3]);
      actor.setStat(0, actor.minDamage);
      actor.maxDamage = scaleStat(stats[3], growthRow[4]);
      actor.setStat(1, actor.maxDamage);
      // HP is stored as two 16-bit halves
      actor.maxHp = scaleStat(((stats[4] & 0xFFFF) << 16) + (stats[5] & 0xFFFF), growthRow[6]);
      actor.maxMp = scaleStat(stats[6], growthRow[8]);
      actor.defence = scaleStat(stats[7], growthRow[9]);
      actor.setStat(2, actor.defence);
      actor.moveSpeed = ((short)scaleStat(stats[8], growthRow[10]));
      actor.setStat(11, actor.moveSpeed);
      actor.gauge = ((short)scaleStat(stats[9], growthRow[11]));
      actor.setStat(12, actor.gauge);

      // XP is not scaled: the stat is multiplied by ten and the growth value is added, so 7 and 5
      // give 75.
      actor.xp = ((short)(stats[10] * 10 + growthRow[12]));
      actor.critChance = ((byte)scaleStat(stats[11], growthRow[13]));
      actor.setStat(10, actor.critChance);

      actor.speedTable[0] = ((byte)scaleStat(stats[15], growthRow[17]));
      actor.speedTable[1] = ((byte)scaleStat(stats[17], growthRow[19]));
      actor.speedTable[2] = ((byte)scaleStat(stats[19], growthRow[21]));
      actor.speedTable[3] = ((byte)scaleStat(stats[22], growthRow[24]));

      actor.resistances[0] = ((short)scaleStat(stats[16], growthRow[18]));
      actor.resistances[1] = ((short)scaleStat(stats[18], growthRow[20]));
      actor.resistances[2] = ((short)scaleStat(stats[20], growthRow[22]));
      actor.resistances[3] = ((short)scaleStat(stats[21], growthRow[23]));
      actor.setStat(13, actor.speedTable[0]);
      actor.spell = ((short)scaleStat(stats[24], growthRow[27]));
      actor.evasion = ((short)scaleStat(stats[25], growthRow[28]));

      actor.evasion = actor.variant;

      actor.critRate = ((short)scaleStat(stats[26], growthRow[29]));
      actor.frameMoves = weaponTable[row[5]];
      actor.element = ((byte)stats[23]);
      actor.resist = ((short)scaleStat(stats[27], growthRow[30]));
      // hitBonus and staggerChance add the growth column instead of scaling by it.
      actor.hitBonus = ((short)(stats[29] + growthRow[32]));
      actor.tier = (byte)scaleStat(stats[30], growthRow[33]);
      int staggerChance = stats[31] + growthRow[34];
      // staggerChance is clamped to 100 before the byte cast.
      actor.staggerChance = ((byte)(staggerChance > 100 ? 100 : staggerChance));
      actor.setStat(20, actor.staggerChance);

      short roleId = actor.roleId;
      short[] rulesRow = null;
      // The first armorTable row whose column 0 equals the roleId becomes actor.rules; when none
      // matches, rules is set to null.
      for (int i = 0; i < armorTable.length; i++) {
        if (armorTable[i][0] == roleId) {
          rulesRow = armorTable[i];
          break;
        }
      }
      actor.rules = rulesRow;

      byte category = actor.category;
      // classTable is indexed by category - 1, so categories here are 1-based. Each entry is a
      // skill group number, with -1 marking an empty slot.
      short[] classRow = classTable[(category - 1)];
      actor.quests = new Vector(classRow.length); for (int i = 0; i < classRow.length; i++)
      {
        if (classRow[i] != -1)
        {
          // Group g covers mapTable rows from skillGroupTable[g - 1][0] up to the start of group g
          // + 1. The last two groups run to the end of mapTable instead.
          short start = skillGroupTable[(classRow[i] - 1)][0];
          int end = mapTable.length;
          if (classRow[i] - 1 < skillGroupTable.length - 2) {
            end = 
              skillGroupTable[classRow[i]][0];
          }
          // The scan stops at the first row whose required level, in column 6, is above the
          // actor's level. Rows within a group must therefore be sorted by level.
          for (int j = start; (j < end) && 
            (actor.level >= mapTable[j][6]); j++)
          {
            // Column 0 of the mapTable row is a 1-based skill id; createSkill takes it 0-based.
            StatRow skill = createSkill(mapTable[j][0] - 1);

            skill.offsetX = 
              StatRow.getTableShort(skill.skillId, (byte)13);

            actor.quests.addElement(skill);
          }
        }
      }
      // recalcStats runs last, after every base stat has been stored with setStat.
      actor.recalcStats();
    } else {
      short[] row = getStageRow(GameCanvas.hero.level, 0);

      GameCanvas.hero.minDamage = row[2];
      GameCanvas.hero.setStat(0, GameCanvas.hero.minDamage);
      GameCanvas.hero.maxDamage = row[3];
      GameCanvas.hero.setStat(1, GameCanvas.hero.maxDamage);
      GameCanvas.hero.defence = row[4];
      GameCanvas.hero.setStat(2, GameCanvas.hero.defence);
      GameCanvas.hero.critChance = row[5];

      GameCanvas.hero.setStat(10, GameCanvas.hero.critChance);
      GameCanvas.hero.maxHp = row[6];
      GameCanvas.hero.maxMp = row[7];
      // Unlike other actors, the hero reads its stats unscaled from fixed columns of its level
      // row, and always uses animation 58 and weaponTable row 0.
      GameCanvas.hero.knockdownChance = ((byte)row[18]);
      GameCanvas.hero.setStat(21, GameCanvas.hero.knockdownChance);
      GameCanvas.hero.mpGrowth = row[12];
      GameCanvas.hero.spGrowth = row[13];
      GameCanvas.hero.moveSpeed = row[14];
      GameCanvas.hero.setStat(11, GameCanvas.hero.moveSpeed);
      GameCanvas.hero.topSpeed = row[15];
      GameCanvas.hero.setStat(13, GameCanvas.hero.topSpeed);
      GameCanvas.hero.gauge = row[16];
      GameCanvas.hero.setStat(12, GameCanvas.hero.gauge);
      GameCanvas.hero.staggerChance = ((byte)row[17]);
      GameCanvas.hero.setStat(20, GameCanvas.hero.staggerChance);
      GameCanvas.hero.animId = 58;
      GameCanvas.hero.frameMoves = weaponTable[0];
      // initQuests only builds the hero's skill list the first time, when quests is still null.
      initQuests();
      GameCanvas.hero.recalcStats();
    }

    return actor;
  }

  /**
   * isTemporary controls whether minDamage, maxDamage, moveSpeed, critChance and speedTable[0] are
   * also scaled; the other stats are always scaled.
   */
  public static Actor applyGrowth(Actor actor, boolean isTemporary)
  {
    if (isTemporary) {
      // growthTable is indexed directly by category, unlike classTable, which is indexed by
      // category - 1.
      actor.minDamage = scaleStat(actor.minDamage, growthTable[actor.category][3]);
      actor.setStat(0, actor.minDamage);
      actor.maxDamage = scaleStat(actor.maxDamage, growthTable[actor.category][4]);
      actor.setStat(1, actor.maxDamage);
    }
    actor.maxHp = scaleStat(actor.maxHp, growthTable[actor.category][6]);
    actor.maxMp = scaleStat(actor.maxMp, growthTable[actor.category][8]);
    actor.defence = scaleStat(actor.defence, growthTable[actor.category][9]);

    if (isTemporary) {
      actor.moveSpeed = ((short)scaleStat(actor.moveSpeed, growthTable[actor.category][10]));
      actor.setStat(11, actor.moveSpeed);
    }
    actor.gauge = ((short)scaleStat(actor.gauge, growthTable[actor.category][11]));
    // xp and hitBonus add the growth value, while the other stats are multiplied through
    // scaleStat.
    actor.xp = ((short)(actor.xp + growthTable[actor.category][12]));
    if (isTemporary) {
      actor.critChance = ((byte)scaleStat(actor.critChance, growthTable[actor.category][13]));

      actor.setStat(10, actor.critChance);
      actor.speedTable[0] = ((byte)scaleStat(actor.speedTable[0], growthTable[actor.category][17]));

      actor.setStat(13, actor.speedTable[0]);
    }
    actor.speedTable[1] = ((byte)scaleStat(actor.speedTable[1], growthTable[actor.category][19]));
    actor.speedTable[2] = ((byte)scaleStat(actor.speedTable[2], growthTable[actor.category][21]));
    actor.speedTable[3] = ((byte)scaleStat(actor.speedTable[3], growthTable[actor.category][24]));
    actor.resistances[0] = ((short)scaleStat(actor.resistances[0], growthTable[actor.category][18]));
    actor.resistances[1] = ((short)scaleStat(actor.resistances[1], growthTable[actor.category][20]));
    actor.resistances[2] = ((short)scaleStat(actor.resistances[2], growthTable[actor.category][22]));
    actor.resistances[3] = ((short)scaleStat(actor.resistances[3], growthTable[actor.category][23]));
    actor.spell = ((short)scaleStat(actor.spell, growthTable[actor.category][27]));
    actor.evasion = ((short)scaleStat(actor.evasion, growthTable[actor.category][28]));
    actor.critRate = ((short)scaleStat(actor.critRate, growthTable[actor.category][29]));
    actor.resist = ((short)scaleStat(actor.resist, growthTable[actor.category][30]));
    actor.hitBonus = ((short)(actor.hitBonus + growthTable[actor.category][32]));
    actor.tier = (byte)scaleStat(actor.tier, growthTable[actor.category][33]);

    return actor;
  }

  public static StatRow createSkill(int skillId)
  {
    StatRow skill = new StatRow();

    skill.skillId = ((short)skillId);

    // Column 8 of the skill's table row, times 100 and divided by the frame delay, gives the
    // cooldown in ticks. For example, 20 with a delay of 50 gives 40; initQuests multiplies by
    // 1000 instead.
    skill.cooldownLength = (StatRow.getTableShort(skill.skillId, (byte)8) * 100 / GameCanvas2.frameDelay);

    skill.cooldownLeft = skill.cooldownLength;
    // Skills created here are always marked learned; only initQuests checks the level.
    skill.learned = true;

    return skill;
  }

  // growthRate is in tenths; negative values multiply by (growthRate + 10)
  private static int scaleStat(int baseValue, int growthRate) {
    int result = baseValue;
    // Rates 0 and 10 leave the value unchanged. A rate of 15 turns 100 into 150, and a rate of -3
    // turns 100 into 700. Division truncates, so 7 at a rate of 15 gives 10.
    if ((growthRate != 10) && (growthRate != 0)) {
      if (growthRate < 0) {
        result = baseValue * (growthRate + 10);
      }
      else {
        result = baseValue * growthRate / 10;
      }
    }

    return result;
  }

  public static short[] getPetRow(Actor pet)
  {
    // Only an actor with roleId 0 gets a row, which is then petTable[0]; a null table also gives
    // null.
    if ((petTable == null) || (pet.roleId != 0)) return null;
    return petTable[pet.roleId];
  }

  public static GameImage getBigImage(int imageId)
  {
    // Out-of-range ids give null, and so do slots that loadSceneResources has not filled.
    if ((imageId < 0) || (imageId >= bigImages.length)) return null;

    GameImage img;
    if ((img = bigImages[imageId]) != null) return img; return null;
  }

  public static GameImage getBigImageSafe(int imageId)
  {
    // Behaves the same as getBigImage.
    if ((imageId < 0) || (imageId >= bigImages.length)) return null;

    GameImage img;
    if ((img = bigImages[imageId]) != null) return img; return null;
  }

  public static void loadLinkTable()
  {
    System.out.println("加载bgu");
    // Loaded once. Each row holds two colour halves (columns 0 and 1), a width and a height (2 and
    // 3), a sheet file id or -1 (4), and an alpha byte (5).
    if (linkTable == null) {
      linkTable = GameEngine.loadShortTable("/lin.link", -1);
    }
  }

  public static void loadAllResources()
  {
    System.out.println("加载资源res");
    GameCanvas2.errorMessage = new StringBuffer(
      String.valueOf(GameCanvas2.errorMessage)).append("加载资源1").toString();

    // In mode 1, sprites 25 and 26 are fetched only for their side effect of filling uiImages
    // slots, and the effect and skill sprites are kept in fixed slots.
    if (MyMIDlet.modeCode == 1) {
      getSpriteImage((short)25);
      getSpriteImage((short)26);

      effectImages = new GameImage[6][2];
      effectImages[0][0] = getSpriteImage((short)35);
      effectImages[0][1] = getSpriteImage((short)36);
      effectImages[3][0] = getSpriteImage((short)37);
      effectImages[3][1] = getSpriteImage((short)38);

      skillImages = new GameImage[2][2];
      skillImages[0][0] = getSpriteImage((short)31);
      skillImages[0][1] = getSpriteImage((short)32);
      skillImages[1][0] = getSpriteImage((short)33);
      skillImages[1][1] = getSpriteImage((short)34);
    }

    // Only slot 2 is filled in every mode; slot 1 stays null, and the rest are opened only in mode
    // 1.
    musicStreams = new InputStream[14];
    musicStreams[1] = null;
    musicStreams[2] = 
      new String().getClass().getResourceAsStream("/mu/3.mid");

    if (MyMIDlet.modeCode == 1) {
      musicStreams[0] = 
        new String().getClass().getResourceAsStream("/mu/1.mid");
      musicStreams[3] = 
        new String().getClass().getResourceAsStream("/mu/4.mid");
      musicStreams[4] = 
        new String().getClass().getResourceAsStream("/mu/10.mid");
      musicStreams[5] = 
        new String().getClass().getResourceAsStream("/mu/11.mid");
      musicStreams[6] = 
        new String().getClass().getResourceAsStream("/mu/12.wav");
      musicStreams[7] = 
        new String().getClass().getResourceAsStream("/mu/13.wav");
      musicStreams[8] = 
        new String().getClass().getResourceAsStream("/mu/14.wav");
      musicStreams[9] = 
        new String().getClass().getResourceAsStream("/mu/15.wav");
      musicStreams[10] = 
        new String().getClass().getResourceAsStream("/mu/16.wav");
      musicStreams[11] = 
        new String().getClass().getResourceAsStream("/mu/17.wav");
      musicStreams[12] = 
        new String().getClass().getResourceAsStream("/mu/18.wav");
      musicStreams[13] = 
        new String().getClass().getResourceAsStream("/mu/19.wav");
    }

    // The entries of /d.dat are positional: each index is read as a short table or a string list
    // and stored in a fixed field, so the album's order must match these indices.
    Vector dataEntries = GameEngine.loadSpriteAlbum("/d.dat");
    stageData = new short[6][][];
    for (int i = 0; i < 5; i++) {
      short[][] levelRows = GameEngine.parseShortTable((byte[])dataEntries.elementAt(i));
      stageData[i] = levelRows;
    }

    short[][] table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(5));
    petTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(6));
    byteTable = toByteTable(table, (byte)1);

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(7));
    monsterTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(9));
    toByteTable(table, (byte)1);

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(10));
    spawnTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(11));
    dropTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(12));
    mapGroups = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(13));
    buildAnimationGroups(table);

    // Entries 14, 21, 28 and 45 are string lists, not short tables.
    names = GameEngine.parseStrings((byte[])dataEntries.elementAt(14));

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(15));
    itemTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(16));
    skillTable = table;
    buildSkillOffsets();

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(17));
    expTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(18));
    statTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(19));
    questTable = table;

    if (MyMIDlet.modeCode == 1) {
      flashImages = new GameImage[1];
      for (int i = 0; i < flashImages.length; i++) {
        flashImages[i] = 
          new GameImage();

        Image flashImage = 
          GameUtil.loadCachedImage(
          new StringBuffer("/f/").append(i + 1).append(".png").toString());
        flashImages[i].image = flashImage;
      }
    }

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(20));
    equipTable = table;

    conxTexts = GameEngine.parseStrings((byte[])dataEntries.elementAt(21));

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(22));
    animTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(23));
    itemAttrTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(24));
    gearTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(25));
    mapIdRemap = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(26));
    shapeTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(27));
    npcTable = table;

    messages = GameEngine.parseStrings((byte[])dataEntries.elementAt(28));

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(29));
    soundTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(30));
    shopTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(31));
    buildGroups(table);

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(32));
    mapTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(33));
    roleTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(34));
    weaponTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(35));
    armorTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(36));
    skillGroupTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(37));
    classTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(38));

    // Entry 39 is itself split into sub-entries, and each one is appended to SaveData.entries as a
    // table. A second call appends them all again.
    Vector parts = GameEngine.splitEntries((byte[])dataEntries.elementAt(39));
    for (int i = 0; i < parts.size(); i++)
    {
      SaveData.entries.addElement(GameEngine.parseShortTable((byte[])parts.elementAt(i)));
    }
    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(40));
    comboTable = table;

    upgradeLevels = new short[4];

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(41));
    effectTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(42));
    stageTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(43));
    shopItemTable = table;

    parts = GameEngine.splitEntries((byte[])dataEntries.elementAt(44));

    menuTexts = new Vector();
    // Null sub-entries are skipped, so a menu's list index can be lower than its position in entry
    // 44.
    for (int i = 0; i < parts.size(); i++) {
      if (parts.elementAt(i) != null) {
        menuTexts
          .addElement(GameEngine.parseStrings((byte[])parts.elementAt(i)));
      }
    }
    parts.removeAllElements();
    parts = null;

    labelTexts = GameEngine.parseStrings((byte[])dataEntries.elementAt(45));

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(46));
    eventTable = table;

    // The bar row sits 18 pixels above the vertical centre. With a 240 by 320 screen, barY is 142,
    // centerX is 65, and rightX is 170, or 94 when touch controls are shown.
    short barY = (short)(GameCanvas2.scaledHeight / 2 - 18);
    short centerX = (short)(GameCanvas2.scaledWidth / 2 - 55);
    short rightX;
    if (GameCanvas2.touchControlsShown)
      rightX = (short)(GameCanvas2.scaledWidth - 70 - 66 - 10);
    else {
      rightX = (short)(GameCanvas2.scaledWidth - 70);
    }

    // A -1 in the last two columns marks a rectangle without a second point; only row 2 gives one,
    // the centre position.
    layoutRects[0] = new short[] { 2, barY, -1, -1 };
    layoutRects[1] = new short[] { centerX, barY, -1, -1 };
    layoutRects[2] = new short[] { rightX, barY, centerX, barY };
    layoutRects[3] = new short[] { (short)(rightX - 10), barY, -1, -1 };
    layoutRects[4] = new short[] { (short)(rightX - 2), barY, -1, -1 };
    layoutRects[5] = new short[] { (short)(rightX - 8), barY, -1, -1 };
    layoutRects[6] = new short[] { (short)(rightX - 4), barY, -1, -1 };
    layoutRects[7] = new short[] { (short)(rightX - 6), barY, -1, -1 };
    layoutRects[8] = new short[] { (short)(rightX - 5), barY, -1, -1 };
    layoutRects[9] = new short[] { (short)(rightX - 5), barY, -1, -1 };

    // Row 0 stays at zero, and every other row holds a positive offset and its negative.
    offsetTable[0] = new short[2];
    offsetTable[1] = new short[] { 10, -10 };
    offsetTable[2] = new short[] { 6, -6 };
    offsetTable[3] = new short[] { 10, -10 };
    offsetTable[4] = new short[] { 8, -8 };
    offsetTable[5] = new short[] { 8, -8 };
    offsetTable[6] = new short[] { 8, -8 };

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(47));
    actionTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(48));
    table48 = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(49));
    growthTable = table;

    table = GameEngine.parseShortTable((byte[])dataEntries.elementAt(50));
    // Table 5 of stageData exists only from here on, so getStageRow with column 5 must not be
    // called while loading is still in progress.
    stageData[5] = table;

    GameCanvas2.errorMessage = "加载资源2";
  }

  // table[0][0] is the group count; each group is a length row followed by its rows
  private static void buildGroups(short[][] table) {
    // For example, rows [2], [1], [a], [2], [b], [c] give two groups, {a} and {b, c}, because idx
    // moves past each group's length row and its members.
    groupVectors = new Vector(table[0][0]);
    int idx = 1;
    for (int i = 0; i < table[0][0]; i++) {
      short[][] group = new short[table[idx][0]][];
      for (int j = 0; j < table[idx][0]; j++) {
        group[j] = table[(idx + 1 + j)];
      }
      idx += group.length + 1;
      groupVectors.addElement(group);
    }
  }

  /**
   * Returns the first row whose column 0 equals shapeId, or null when there is none.
   */
  public static short[] findShapeRow(int shapeId) {
    for (int i = 0; i < shapeTable.length; i++) {
      if (shapeId == shapeTable[i][0]) return shapeTable[i];
    }
    return null;
  }

  private static void buildSkillOffsets()
  {
    skillOffsets = new short[skillTable.length][];
    for (int i = 0; i < skillTable.length; i++) {
      skillOffsets[i] = new short[skillTable[i].length];
      // Each row is read as pairs, and only the second value of each pair is summed. Odd positions
      // get the running total and even positions carry the previous total, so row {x, 3, y, 4}
      // gives {0, 3, 3, 7}.
      for (int j = 0; j < skillTable[i].length / 2; j++) {
        if (j > 0)
          skillOffsets[i][(j * 2)] = skillOffsets[i][(j * 2 - 1)];
        skillOffsets[i][(j * 2 + 1)] = 
          (short)(skillTable[i][(j * 2 + 1)] + skillOffsets[i][(j * 2)]);
      }
    }
  }

  private static void buildAnimationGroups(short[][] table)
  {
    // Built only on the first call; later calls keep the groups that already exist, whatever table
    // is passed.
    if (animationGroups == null) {
      animationGroups = new Vector();
      for (int i = 0; i < table.length; i++) {
        short[][] group = parseShortRows(table[i]);
        animationGroups.addElement(group);
      }
    }
  }

  public static void initQuests() {
    if (GameCanvas.hero.quests == null) {
      GameCanvas.hero.quests = new Vector();
      // The hero always gets skills 0 to 4. A skill counts as learned when its column-6 level is
      // not above the hero's level at the time of this call.
      for (int i = 0; i < 5; i++) {
        StatRow skill = new StatRow();
        skill.skillId = ((short)i);
        skill.cooldownLength = 
          (StatRow.getTableShort(skill.skillId, (byte)8) * 1000 / GameCanvas2.frameDelay);

        skill.cooldownLeft = skill.cooldownLength;
        skill.learned = StatRow.getTableShort(skill.skillId, (byte)6) <= GameCanvas.hero.level;

        GameCanvas.hero.quests.addElement(skill);
      }
    }
  }

  // Flat layout: count, then for each row its length followed by its values
  private static short[][] parseShortRows(short[] table) {
    int idx = 0;
    // For example, {2, 1, 7, 2, 8, 9} gives {{7}, {8, 9}}.
    short count = table[idx];
    short[][] result = new short[count][];
    for (int i = 0; i < count; i++) {
      int len = table[(++idx)];
      result[i] = new short[len];
      for (int j = 0; j < len; j++) {
        result[i][j] = table[(++idx)];
      }
    }
    return result;
  }

  public static byte[] findByteRow(int id) {
    if (byteTable == null) return null;

    int key = id;

    // Ids 101 to 599 are first mapped through column 1 of mapIdRemap, the same remapping that
    // getScript applies.
    if ((id > 100) && (id < 600)) {
      key = mapIdRemap[(id - 101)][1];
    }

    for (int i = 0; i < byteTable.length; i++) {
      // The first two bytes of each row are read back, big-endian, into the 16-bit id that
      // toByteTable split up.
      if (key == (short)((byteTable[i][0] & 0xFF) << 8 | 
        byteTable[i][1] & 0xFF)) return byteTable[i];
    }
    return null;
  }

  public static short[] findItemAttr(int itemId) {
    // -1 means no item and gives null without a search.
    if (itemId == -1) return null;
    for (int i = 0; i < itemAttrTable.length; i++) {
      if (itemId == itemAttrTable[i][0]) return itemAttrTable[i];
    }
    return null;
  }

  public static short[][] getBgTable(int bgId)
  {
    if (bgId == -1) return null;

    // These four backgrounds are also kept in their own fields, so they are found even if bgCache
    // drops them.
    if ((bgId == 4500) && 
      (bg4500 != null)) return bg4500;
    if ((bgId == 4501) && 
      (bg4501 != null)) return bg4501;
    if ((bgId == 503) && 
      (bg503 != null)) return bg503;
    if ((bgId == 504) && 
      (bg504 != null)) return bg504;

    Object cached;
    if ((cached = bgCache.get(bgId)) == null)
    {
      // Other backgrounds are read from /s/<id>.bg and cached by id in bgCache.
      String bgFile = "/s/" + bgId + ".bg";

      short[][] bgData = GameEngine.loadShortTable(bgFile, -1);

      bgCache.put(bgId, bgData);

      cached = bgData;

      if (bgId == 4500)
        bg4500 = bgData;
      else if (bgId == 4501)
        bg4501 = bgData;
      if (bgId == 503)
        bg503 = bgData;
      else if (bgId == 504) {
        bg504 = bgData;
      }
    }

    return (short[][])cached;
  }

  public static GameImage getSpriteImage(short imageId)
  {
    if (linkTable == null) {
      loadLinkTable();
    }

    // Only the id modulo 10000 picks the link row here. Column 4 is the sheet file id, which
    // doubles as the uiImages slot shared with loadUiImages.
    short fileId = linkTable[(imageId % 10000)][4];

    GameImage img;
    if (fileId == -1 || (img = uiImages[fileId]) == null) {
      Image image = null;
      try
      {
        if ((fileId = linkTable[(imageId % 10000)][4]) != -1)
        {
          String imagePath = "/s/" + fileId + ".png";

          image = loadImageSafe(imagePath);
        } else {
          // A -1 file id means the entry is a plain rectangle of w by h, filled with the colour
          // that ResourceUtil.packShorts builds from the two halves.
          short colorHi = linkTable[imageId][0];
          short colorLo = linkTable[imageId][1];
          short w = linkTable[imageId][2];
          short h = linkTable[imageId][3];
          image = Image.createImage(w, h);
          Graphics g2d;
          (g2d = image.getGraphics())
            .setColor(ResourceUtil.packShorts(colorHi, colorLo));
          g2d.fillRect(0, 0, w, h);
        }
      }
      catch (Exception e)
      {
        new StringBuffer("load /s/").append(imageId).append(".png\ufffd\ufffd\ufffd\ufffd").toString();
        e.printStackTrace();
      }
      GameImage gameImg = new GameImage();
      gameImg.image = image;

      // The entry is cached even when loading failed, so later calls return null for it without
      // retrying; a colour box (-1) has no sheet slot and is made afresh.
      if (fileId != -1) uiImages[fileId] = gameImg;

      return gameImg;
    }

    // A cached entry whose image failed to load gives null here, while the call that first creates
    // such an entry returns a GameImage with a null image.
    if (img.image != null) {
      return img;
    }return null;
  }

  private static Image loadImageSafe(String imagePath)
  {
    // Any exception while loading gives null, so callers must check the result.
    Image image = null;
    try {
      image = GameUtil.loadImage(imagePath);
    } catch (Exception e) {
    }
    return image;
  }

  public static GameImage tintImage(GameImage img, int color)
  {
    // The pixels are read in full, so memory use is four bytes per pixel.
    int[] pixels = 
      new int[img.image.getWidth() * img.image.getHeight()];
    img.image.getRGB(pixels, 0, img.image.getWidth(), 0, 0, img.image.getWidth(), img.image.getHeight());
    for (int i = 0; i < pixels.length; i++) {
      // The arithmetic shift keeps only the alpha byte, and color fills the rest, so it must fit
      // in 24 bits. For example, 0x80FFFFFF with 0x00FF00 gives 0x8000FF00.
      pixels[i] = ((pixels[i] >> 24 << 24) + color);
    }

    Image tinted = Image.createRGBImage(pixels, img.image.getWidth(), img.image.getHeight(), true);

    // The passed GameImage is changed in place, and the same object is returned.
    img.image = tinted;

    return img;
  }

  private static byte[][] toByteTable(short[][] shortData, byte prefix) {
    byte[][] result = new byte[shortData.length][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new byte[shortData[i].length + 1];
      // Bytes 0 and 1 hold the high and low bytes of column 0; the 0x100 bit is cut off by the
      // byte cast. Each later column keeps only its low byte, one position further along.
      result[i][0] = (byte)(shortData[i][0] >> 8);
      result[i][1] = (byte)(shortData[i][0] | 0x100);
      for (int j = 1; j < shortData[i].length; j++)
        result[i][j + 1] = (byte)shortData[i][j];
    }
    return result;
  }

  /**
   * Alpha replaces the top byte that getRGB gives (0xFF for an opaque image).
   */
  private static int[] getArgbPixels(Image img, int width, int height, int alpha) {
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      // For example, alpha 0x80 applied to 0xFF123456 gives 0x80123456.
      pixels[i] = ((alpha << 24) | pixels[i] & 0xFFFFFF);
    }
    return pixels;
  }

  public static void clearLoadedKeys()
  {
    for (int i = 0; i < loadedKeys.size(); i++) {
      String[] keys = (String[])loadedKeys.elementAt(i);
      if (keys != null) {
        for (int j = 0; j < keys.length; j++) {
          System.out.println("\u027e\u5220\u9664 ---- " + keys[j]);
          // The key's first letter picks the store: 'm' for bigImages, 'p' for imagesById, and
          // anything else for scriptCache. The number after the letter is the slot or script id.
          // loadedKeys itself is not emptied here.
          if (keys[j].charAt(0) == 'm')
            bigImages[Integer.parseInt(keys[j].substring(1))] = null;
          else if (keys[j].charAt(0) == 'p')
            imagesById[Integer.parseInt(keys[j].substring(1))] = null;
          else
            scriptCache.remove(Integer.parseInt(keys[j].substring(1)));
        }
      }
    }
  }

  public static void loadSceneResources(String mapId, boolean keepKeys)
  {
    System.out.println("加载资源-   " + mapId);
    Vector parts;
    // A missing album returns at once. Entry 0 lists one key per following entry, in the same
    // order.
    if ((parts = GameEngine.loadSpriteAlbum("/c" + 
      mapId + ".dat")) == null) return;

    String[] keys = GameEngine.parseStrings((byte[])parts.elementAt(0));
    if (keepKeys)
      loadedKeys.addElement(keys);
    // entries are consumed from index 1, which is removed after each key
    for (int i = 0; 1 < parts.size() - 1; i++) {
      System.out.println("预加载 ---- " + keys[i]);
      if (keys[i].charAt(0) == 'm') {
        int imageIndex = Integer.parseInt(keys[i].substring(1));
        GameImage img = new GameImage();
        byte[] imageData = (byte[])parts.elementAt(1);

        // The entry bytes are decoded as an encoded image by Image.createImage.
        img.image = Image.createImage(imageData, 0, imageData.length);
        img.mode = 1;
        bigImages[imageIndex] = img;
      } else if (keys[i].charAt(0) == 'p') {
        int imageIndex = Integer.parseInt(keys[i].substring(1));
        GameImage img = new GameImage();
        byte[] imageData = (byte[])parts.elementAt(1);

        img.image = Image.createImage(imageData, 0, imageData.length);
        img.mode = 1;
        imagesById[imageIndex] = img;
      } else {
        try {
          int scriptId = Integer.parseInt(keys[i].substring(1));
          String path = "/mo/" + scriptId + ".wml";
          byte[] data = (byte[])parts.elementAt(1);
          // Other keys name draw scripts read from the entry bytes under the path /mo/<id>.wml.
          // They are cached so that getScript finds them without loading.
          DrawScript script = 
            LevelLoader.readScript(path, new DataInputStream(new ByteArrayInputStream(data)), true);
          script.scriptId = ((short)scriptId);
          scriptCache.put(scriptId, script);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      parts.removeElementAt(1);
    }
  }

  /**
   * Pixels equal to the top-left pixel are left as they are and act as the key colour; all the
   * others get alpha in place of their own.
   */
  private static int[] getArgbPixelsKeyed(Image img, int width, int height, int alpha) {
    int[] pixels = new int[width * height];
    img.getRGB(pixels, 0, width, 0, 0, width, height);
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != pixels[0]) {
        pixels[i] = ((alpha << 24) | pixels[i] & 0xFFFFFF);
      }
    }
    return pixels;
  }

  /**
   * Entries with column 4 below 10 are drawn as solid colour boxes; any other entry takes the
   * keyed branch over the entry's sheet, and a sheet that fails to load gives null.
   */
  public static Image getSceneImage(short imageId, boolean useKeyColor)
  {
    if (sceneImageCache == null)
      sceneImageCache = new ObjectCache();
    Object cached;
    // Entries are cached even when they have no image, so a failed id keeps returning null without
    // retrying.
    if ((cached = sceneImageCache.get(imageId)) != null)
    {
      GameImage cachedImg;
      if ((cachedImg = (GameImage)cached).image != null) {
        return cachedImg.image;
      }
      return null;
    }

    if (linkTable == null) {
      loadLinkTable();
    }

    short colorHi = linkTable[imageId][0];
    short colorLo = linkTable[imageId][1];
    short w = linkTable[imageId][2];
    short h = linkTable[imageId][3];
    // Only the low byte of column 5 is used as the alpha for the whole image.
    short alpha = (short)(linkTable[imageId][5] & 0xFF);
    Image image = null;
    boolean fromColor = false;
    try {
      if (linkTable[imageId][4] < 10) {
        image = Image.createImage(w, h);
        Graphics g2d = image.getGraphics();
        g2d.setColor(ResourceUtil.packShorts(colorHi, colorLo));
        g2d.fillRect(0, 0, w, h);
        fromColor = true;
      } else {
        // Sheet entries reuse getSpriteImage. If that gives no usable image, the exception is
        // caught here and image stays null.
        image = getSpriteImage(imageId).image;
      }
    }
    catch (Exception e) {
      new StringBuffer("load /").append(imageId).append(".png").append("错误").toString();
    }
    if (sceneImageCache == null)
      sceneImageCache = new ObjectCache();
    GameImage sceneImg = new GameImage();
    if (fromColor) {
      // A colour box gets its alpha on every pixel. A sheet image goes through the keyed version,
      // so pixels matching its top-left colour keep their own alpha.
      sceneImg.image = Image.createRGBImage(
        getArgbPixels(image, w, h, alpha), w, h, 
        true);
    } else if (image != null) {
      sceneImg.image = Image.createRGBImage(getArgbPixelsKeyed(image, 
        w, h, alpha), w, h, true);
    }

    sceneImg.mode = 1;
    sceneImageCache.put(imageId, sceneImg);

    return sceneImg.image;
  }

  public static String getConxText(int index)
  {
    // Loaded from /ui/conx.data on first use if loadAllResources has not filled the list.
    if (conxTexts == null) {
      conxTexts = GameEngine.loadStrings("/ui/conx.data");
    }
    // Indices past the end and null entries get fixed fallback strings instead of throwing.
    if (index >= conxTexts.length) return "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
    if (conxTexts[index] == null) return "\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
    return conxTexts[index];
  }

  public static DrawScript getScript(int scriptId, boolean cachePermanent)
  {
    DrawScript script;
    // Ids 100 to 599 are remapped through mapIdRemap before the cache lookup, so the cache is
    // keyed by the remapped id.
    if ((scriptId >= 100) && (scriptId < 600)) {
      scriptId = mapIdRemap[(scriptId - 101)][1];
    }
    if ((script = (DrawScript)scriptCache.get(scriptId)) == null) {
      System.out.println("加载anu " + scriptId);
      try {
        if (scriptId < 1000) {
          if (scriptId < 100) {
            script = 
              LevelLoader.loadScript("/mo/" + scriptId + 
                ".wml", true, true);
          } else if (scriptId < 600) {
            script = 
              LevelLoader.loadScript("/mo/" + scriptId + 
                ".wml", true, true);
          } else
            script = 
              LevelLoader.loadScript("/mo/" + scriptId + 
                ".wml", true, true);
        } else if ((scriptId >= 1000) && (scriptId < 2000))
        {
          // Only scripts 1000 to 1999 pass cachePermanent through and load from /uc/; the other
          // ranges always pass true and load from /mo/.
          script = 
            LevelLoader.loadScript("/uc/" + scriptId + 
            ".wml", true, cachePermanent);
        } else if ((scriptId >= 2000) && (scriptId < 4000))
        {
          script = 
            LevelLoader.loadScript("/mo/" + scriptId + 
            ".wml", true, true);
        }if (script.actionFrames != null) {
          script.scriptId = ((short)scriptId);
          scriptCache.put(scriptId, script);
          return script;
        } return null; } catch (Exception e) {
        // On failure, the cache contents are recorded in errorMessage for display, and null is
        // returned.
        GameCanvas2.errorMessage = 
          new StringBuffer("\ufffd\ufffd\ufffd\ufffdanu= ").append(scriptId).append(" ").append(scriptCache.describe()).toString();
        e.printStackTrace();
      }
    }
    return script;
  }

  public static DrawScript getScriptDefault(int scriptId, int x) {
    // Always loads with cachePermanent false.
    return getScript(scriptId, false);
  }

  public static boolean hasBuff(int buffType) {
    // Returns false before any buff exists and when the list is empty.
    if ((buffLists == null) || (buffLists[0].isEmpty()))
      return false;
    for (int i = 0; i < buffLists[0].size(); i++) {
      ProgressBar buff;
      if ((buff = (ProgressBar)buffLists[0].elementAt(i)).itemId == buffType) return true;
    }
    return false;
  }

  public static ProgressBar findBuff(int buffType) {
    if (buffLists == null) return null;
    for (int i = 0; i < buffLists[0].size(); i++) {
      ProgressBar buff;
      // Returns the first buff of the type, which is the one that addBuff stacks onto.
      if ((buff = (ProgressBar)buffLists[0].elementAt(i)).itemId == buffType) {
        return buff;
      }
    }
    return null;
  }

  /**
   * value << 1 doubles the percentage, e.g. value 5 adds 10%; case 0 resets from stats, while
   * cases 1 and 2 add to the current value, so repeated calls stack.
   */
  public static void applyBonus(int bonusType, int value)
  {
    switch (bonusType) {
    case 0:
      // Damage is recomputed from the base stats, so repeating this case gives the same result and
      // does not stack.
      GameCanvas.hero.minDamage = (GameCanvas.hero.stats[0] + (GameCanvas.hero.stats[0] * (value << 1) / 100));

      GameCanvas.hero.maxDamage = (GameCanvas.hero.stats[1] + (GameCanvas.hero.stats[1] * (value << 1) / 100));

      break;
    case 1:
      // Defence adds a percentage of the base stat, so a base of 50 and a value of 5 add 5.
      GameCanvas.hero.defence += GameCanvas.hero.stats[2] * (value << 1) / 100;

      break;
    case 2:
      GameCanvas.hero.maxHp += GameCanvas.hero.maxHp * (value << 1) / 100;

      break;
    case 3:
      // The crit bonus is a percentage of extraStats[0], not of the current crit chance.
      GameCanvas.hero.critChance = 
        ((short)(GameCanvas.hero.critChance + GameCanvas.hero.extraStats[0] * (value << 1) / 100));

      // critChance is capped at 100.
      if (GameCanvas.hero.critChance >= 100) {
        GameCanvas.hero.critChance = 100;
      }
      break;
    case 4:
      // Case 4 applies the four upgradeLevels in turn, through cases 0 to 3.
      short[] params = upgradeLevels; short damageLevel = params[0]; short defenceLevel = params[1]; short hpLevel = params[2]; short critLevel = params[3]; params = null;
      // Each recursive call also runs recalcStats before the final one below.
      applyBonus(0, damageLevel);
      applyBonus(1, defenceLevel);
      applyBonus(2, hpLevel);
      applyBonus(3, critLevel);
    }

    // Every case ends by recalculating the hero's derived stats.
    GameCanvas.hero.recalcStats();
  }

  /**
   * A first entry starting with "~" disables all menu texts; otherwise index modelId - 101 is
   * returned when it exists.
   */
  public static String[] getMenuTexts(int modelId) {
    if (menuTexts != null) {
      String[] first;
      if ((first = (String[])menuTexts.elementAt(0))[0].equals(
        new String("~"))) {
        return null;
      }
      for (int i = 0; i < menuTexts.size(); i++) {
        // For an index in range, this is the same as taking entry modelId - 101 directly; for
        // example, modelId 101 gives entry 0.
        if (i == modelId - 101) {
          return (String[])menuTexts.elementAt(i);
        }
      }
      return null;
    }
    return null;
  }

  public static void clearImageCache()
  {
    if (logoImages != null)
      for (byte i = 0; i < logoImages.length; i = (byte)(i + 1)) {
        // Slots whose image is already null are left in place; the others lose both the image and
        // the slot.
        if ((logoImages[i] != null) && (logoImages[i].image != null)) {
          logoImages[i].image = null;
          logoImages[i] = null;
        }
      }
  }
}
