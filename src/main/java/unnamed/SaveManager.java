/*
 * Saves and restores a game session as numbered records "dat"+slot, and keeps a small text index
 * of slot labels under "ms". saveSlot writes global world, score and resource state, then the
 * hero, then every other live actor through encodeState, as one flat byte array of 4-byte units.
 * It also stamps the slot label. loadSlot turns the record back into ints and walks them in the
 * same order, calling decodeState per actor; decodeState reports where it stopped through the
 * shared readPos. Owners and the panel sprite are stored as ids and resolved by linkAll and
 * linkReferences once every actor is decoded.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class SaveManager{
	// position in the value array right after the last unit read by decodeState
	private static int readPos=0;
	/**
	 * Five slot rows: column 0 holds the label (a map message set by saveSlot) and column 1 the
	 * time stamp; a null label means the slot is empty.
	 */
	public static String[][] slots=new String[5][2];
	/**
	 * Writes every slot as "label/stamp|" into one string under "ms". Empty slots get a fixed
	 * placeholder label and stamp "1", so after a reload a cleared slot comes back as that
	 * placeholder rather than null.
	 */
	private static void saveSlotIndex(){
		if(slots!=null){
			StringBuffer text=new StringBuffer();
			for (int i = 0; i < slots.length; i++) {
				// The label comes first and the stamp after the first "/", which is the split
				// loadSlotIndex uses. So a label must not contain "/", while the stamp may, since
				// its date part is "yyyy/MM/dd".
				if(slots[i][0]!=null)
					text.append(slots[i][0]);
				else
					text.append("Kh\u00f4ng d\u1eef li\u1ec7u");
				text.append("/");
				if(slots[i][0]!=null)
					text.append(slots[i][1]);
				else
					text.append("1");
				text.append("|");
			}
			GameUtil.saveString("ms", text.toString());
		}
	}
	
	/**
	 * Rebuilds slots from the "ms" string; if nothing is stored, slots keeps whatever it already
	 * held.
	 */
	public static void loadSlotIndex(){
		String savedStr=GameUtil.readString("ms");
		if(savedStr!=null){
			String separator="|";
			Vector vector = new Vector();
	        int separatorLength = separator.length(), sliceStart = 0, sliceEnd;
	        // Splits on "|" and skips empty slices, so the trailing "|" written after the last
	        // slot adds no entry. For "A/x|B/y|" the slices are "A/x" and "B/y".
	        for ( sliceEnd = savedStr.indexOf(separator); sliceEnd < savedStr.length() && sliceEnd != -1; sliceEnd = savedStr.indexOf(separator, sliceEnd + separatorLength)) {
	            String slice = savedStr.substring(sliceStart, sliceEnd);
	            if (slice != null&&!slice.equals("")) {
	                vector.addElement(slice);
	            }
	            sliceStart = sliceEnd + separatorLength;
	        }
	        // Picks up any text after the last separator. With a one-character separator the start
	        // is just sliceStart; a string ending in "|" leaves an empty tail that is dropped.
	        String lastSlice = savedStr.substring(sliceStart + 1 - separatorLength);
	        if (lastSlice != null&&!lastSlice.equals("")) {
	            vector.addElement(lastSlice);
	        }
	        String[] entries = new String[vector.size()];
	        for (int i = 0; i < vector.size(); ++i) {
	            entries[i] = (String) vector.elementAt(i);
	        }
            // Entry i goes into slot row i in stored order. Only the first "/" splits the entry,
            // so "A/09:05  Y/M/D" gives label "A" and stamp "09:05  Y/M/D".
            for (int i = 0; i < entries.length; i++) {
            	slots[i][0]=entries[i].substring(0, entries[i].indexOf("/"));
            	slots[i][1]=entries[i].substring(entries[i].indexOf("/")+1);
			}
			}

	}
	/**
	 * Empties the row, rewrites the index so the slot shows the placeholder, then removes that
	 * slot's save record.
	 */
	public static void clearSlot(int slotNo){
        slots[slotNo][0] = null;
        slots[slotNo][1] = null;
        saveSlotIndex();
        GameUtil.deleteRecord("dat" + slotNo);
	}

	/**
	 * Serializes one actor as 4-byte units in a fixed order that decodeState reads back. Each list
	 * is written as a count followed by its entries, with a count of 0 when the list is null.
	 */
	private static byte[] encodeState(Actor unit) {
		Vector parts = new Vector();
		parts.addElement( GameUtil.intToBytes(unit.spawnId) );
		parts.addElement( GameUtil.intToBytes(unit.baseSpawnId) );
		// Four bytes pack into one unit. level is stored in two places. The facing in byte 2 is
		// applied after loadSprite when loading.
		parts.addElement( new byte[] { unit.kind, (byte)unit.level, unit.sprite.facing, (byte)unit.attackDelay } );
		// The active flag is stored inverted: 0 means active, matching decodeState's test
		// sideBytes[2] == 0.
		parts.addElement( new byte[] { unit.side, (byte)unit.level, (byte)(unit.active ? 0 : 1), unit.state } );
		parts.addElement( GameUtil.intToBytes(unit.modelId) );
		parts.addElement( GameUtil.intToBytes(unit.hp) );
		parts.addElement( GameUtil.intToBytes(unit.mp) );
		parts.addElement( GameUtil.intToBytes(unit.xp) );
		parts.addElement( GameUtil.intToBytes(unit.gold) );
		parts.addElement( GameUtil.intToBytes(unit.getX()) );
		parts.addElement( GameUtil.intToBytes(unit.getY()) );
		parts.addElement( GameUtil.intToBytes(unit.spawnGroup) );
		parts.addElement( GameUtil.intToBytes(unit.topSpeed) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.action ) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.actionIndex) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.frameIndex) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.elapsedTicks) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.loopsLeft) );
		// Byte 0 is padding; decodeState reads only bytes 1 to 3 back into comboSteps.
		parts.addElement( new byte[] { 0, unit.comboSteps[0], unit.comboSteps[1], unit.comboSteps[2] } );
		parts.addElement(GameUtil.intToBytes( unit.stats[0]) );
		parts.addElement(GameUtil.intToBytes( unit.stats[1]) );
		parts.addElement(GameUtil.intToBytes( unit.stats[2]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[0]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[1]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[2]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[3]) );
		// Only the low two bytes carry data; decodeState reads back bytes 2 and 3.
		parts.addElement( new byte[] { 0, 0, unit.extraBytes[0], unit.extraBytes[1] } );
		if (unit.buffs != null) {
			parts.addElement( GameUtil.intToBytes(unit.buffs.size()) );
			for (int p = 0; p < unit.buffs.size(); ++p) {
				TableData buff = (TableData)unit.buffs.elementAt(p);
				parts.addElement( GameUtil.intToBytes(buff.buffKey) );
				parts.addElement( GameUtil.intToBytes(buff.framesLeft) );
				int size = 0;
				if (buff.children != null) {
					parts.addElement( GameUtil.intToBytes(buff.children.size()) );
					size = buff.children.size();
				} else {
					parts.addElement( GameUtil.intToBytes(0) );
				}
				// For each child of a buff: effect id, the four animation fields and the anchor,
				// six units per child.
				for (int q = 0; q < size; ++q) {
					UnitSprite child = (UnitSprite)buff.children.elementAt(q);
					parts.addElement( GameUtil.intToBytes( child.effectId) );
					parts.addElement( GameUtil.intToBytes( child.anim.actionIndex) );
					parts.addElement( GameUtil.intToBytes( child.anim.frameIndex) );
					parts.addElement( GameUtil.intToBytes( child.anim.elapsedTicks) );
					parts.addElement( GameUtil.intToBytes( child.anim.loopsLeft) );
					parts.addElement( GameUtil.intToBytes( child.anchor) );
				}
				parts.addElement( GameUtil.intToBytes( buff.mpApplied) );
				parts.addElement(  GameUtil.intToBytes( buff.healTimer) );
				parts.addElement( GameUtil.intToBytes( buff.damageTimer) );
				parts.addElement( GameUtil.intToBytes( buff.tickDamage) );
				// The owner is stored by id and linked back by linkReferences through
				// TableData.ownerId. buff.owner must be non-null here.
				parts.addElement( GameUtil.intToBytes( buff.owner.spawnId) );
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		// Each child sprite takes 18 units, the last one being the owner's spawnId or -1 when it
		// has no owner.
		if (unit.children != null) {
			parts.addElement( GameUtil.intToBytes(unit.children.size()) );
			for (int r = 0; r < unit.children.size(); ++r) {
				UnitSprite sprite = (UnitSprite)unit.children.elementAt(r);
				parts.addElement( GameUtil.intToBytes( sprite.effectId) );
				parts.addElement( GameUtil.intToBytes( sprite.anim.actionIndex) );
				parts.addElement( GameUtil.intToBytes( sprite.anim.frameIndex) );
				parts.addElement( GameUtil.intToBytes( sprite.anim.elapsedTicks) );
				parts.addElement( GameUtil.intToBytes( sprite.anim.loopsLeft) );
				parts.addElement( GameUtil.intToBytes( sprite.anchor) );
				parts.addElement( GameUtil.intToBytes( sprite.getX()) );
				parts.addElement( GameUtil.intToBytes( sprite.getY()) );
				parts.addElement( GameUtil.intToBytes( sprite.action) );
				// variant is written twice. decodeState reads this first copy as the action
				// variant passed to setAction, and the copy two units later as variant.
				parts.addElement( GameUtil.intToBytes( sprite.variant) );
				parts.addElement( GameUtil.intToBytes( sprite.stage) );
				parts.addElement( GameUtil.intToBytes( sprite.variant) );
				parts.addElement( GameUtil.intToBytes( sprite.facing) );
				parts.addElement( GameUtil.intToBytes( sprite.group) );
				parts.addElement( GameUtil.intToBytes( sprite.skillId) );
				parts.addElement (GameUtil.intToBytes( sprite.skillKind));
				parts.addElement( GameUtil.intToBytes( sprite.chained) );
				if (sprite.owner != null) {
					parts.addElement( GameUtil.intToBytes( ( (Actor)sprite.owner).spawnId) );
				} else {
					parts.addElement( GameUtil.intToBytes( -1) );
				}
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		// Each row takes seven units; learned is stored as 0 and not learned as 1.
		if (unit.quests != null) {
			parts.addElement( GameUtil.intToBytes(unit.quests.size()) );
			for (int s = 0; s < unit.quests.size(); ++s) {
				StatRow row = (StatRow)unit.quests.elementAt(s);
				parts.addElement( GameUtil.intToBytes( row.skillId) );
				parts.addElement( GameUtil.intToBytes( row.cooldownLength) );
				parts.addElement( GameUtil.intToBytes( row.cooldownLeft) );
				parts.addElement( GameUtil.intToBytes( (!row.learned) ? 1 : 0) );
				parts.addElement( GameUtil.intToBytes( row.offsetX) );
				parts.addElement( GameUtil.intToBytes( row.offsetY) );
				parts.addElement( GameUtil.intToBytes( row.width) );
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		// Each queued entry is its length followed by that many ints, so entries of different
		// lengths round-trip.
		if (unit.actionQueue != null) {
			parts.addElement( GameUtil.intToBytes(unit.actionQueue.size()) );
			for (int u = 0; u < unit.actionQueue.size(); ++u) {
				int[] actions = (int[])unit.actionQueue.elementAt(u);
				parts.addElement( GameUtil.intToBytes(actions.length) );
				for (int w = 0; w < actions.length; ++w) {
					parts.addElement( GameUtil.intToBytes(actions[w]) );
				}
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		// Joins the parts into one array; the result is never null because parts always has
		// entries.
		byte[] result = null;
		for (int v = 0; v < parts.size(); ++v) {
			result = concat(result, (byte[])parts.elementAt(v) );
		}
		return result;
	}
	/**
	 * Rebuilds one actor from values starting at index. It builds a bare Actor from the type
	 * fields, loads its sprite, then lets loadRoleStats produce the actor that gets the rest of
	 * the fields. The index of the last unit read is stored in readPos for the caller, and chapter
	 * is kept as spawnTick.
	 */
	private static Actor decodeState(int[] values, int index, boolean isHero, int chapter) {
		Actor unit = new Actor();
		if (isHero) {
			GameCanvas.hero = unit;
		}
		
		int spawnId = values[index];

		index++;
		// decodeState must consume units in exactly the order encodeState writes them, one int per
		// 4-byte unit, so any field added, removed or reordered in one method has to be mirrored
		// in the other or every later value shifts. The first unit (spawnId) is held back and applied
		// to the stats object returned by loadRoleStats, not to the fresh Actor.
		unit.spawnId = unit.baseSpawnId=(short) values[index];
		index++;
		// The packed unit is split again with intToBytes; bytes are taken at the same positions
		// encodeState wrote them, and byte 2 (facing) is kept for after loadSprite.
		byte[] kindBytes = GameUtil.intToBytes(values[index]);
		unit.attackDelay = kindBytes[3];
		unit.level = kindBytes[1];
		unit.kind = kindBytes[0];
		unit.spawnTick=chapter;
		index++;
		// level is written into both packed units. Here it is taken from this unit, and
		// loaded.level is later set from kindBytes[1]; both hold the same saved byte.
		byte[] sideBytes = GameUtil.intToBytes(values[index]);
		unit.side = sideBytes[0];
		unit.level = sideBytes[1];
		unit.active = (sideBytes[2] == 0);
		unit.state = sideBytes[3];
		index++;
		unit.modelId=(short) values[index];
		// loadSprite needs modelId, which is set just above, and the sprite it creates must exist
		// before facing can be restored.
		unit.loadSprite();		
		unit.sprite.facing = kindBytes[2];
		// From here on, every field is set on the returned actor, not on unit. side, level and the
		// held-back spawnId are copied over explicitly.
		Actor loaded = ResourceManager.loadRoleStats( unit );
		loaded.side =sideBytes[0];
		loaded.level = kindBytes[1];
		loaded.spawnId = spawnId;
		index++;
		loaded.hp = values[index];
		index++;
		loaded.mp =values[index];
		index++;
		loaded.xp = values[index];
		index++;
		loaded.gold = values[index];
		index++;
		// Coordinates, like most fields here, are narrowed to short, so only values in the short
		// range survive a round trip.
		short posx = (short)values[index];
		index++;
		short posy = (short)values[index];		
		loaded.setX(posx);
		loaded.setY(posy);
		index++;
		loaded.spawnGroup = (short)values[index];
		
		index++;
		loaded.topSpeed = (short)values[index];
		
		index++;
		// The sprite action is set first; the animation index and the frame, tick and loop
		// counters are restored after it.
		loaded.sprite.setAction( (short)values[index], 0 );
		index++;
		loaded.sprite.anim.setAction( (short)values[index] );
		index++;
		loaded.sprite.anim.frameIndex = (short)values[index];
		index++;
		loaded.sprite.anim.elapsedTicks = (short)values[index];
		index++;
		loaded.sprite.anim.loopsLeft = (short)values[index];
		index++;
		// Byte 0 of this unit is the padding written by encodeState and is ignored.
		byte[] stateBytes = GameUtil.intToBytes(values[index]);
		loaded.comboSteps[0] = stateBytes[1];
		loaded.comboSteps[1] = stateBytes[2];
		loaded.comboSteps[2] = stateBytes[3];
		index++;
		loaded.stats[0] = values[index];
		index++;
		loaded.stats[1] = values[index];
		index++;
		loaded.stats[2] = values[index];
		index++;
		loaded.extraStats[0] = (short)values[index];
		index++;
		loaded.extraStats[1] = (short)values[index];
		index++;
		loaded.extraStats[2] = (short)values[index];
		index++;
		loaded.extraStats[3] = (short)values[index];
		index++;
		byte[] flagBytes = GameUtil.intToBytes(values[index]);
		loaded.extraBytes[0] = flagBytes[2];
		loaded.extraBytes[1] = flagBytes[3];
		// The buff count follows the extra-bytes unit. The buffs Vector is created only when the
		// count is positive, so an actor with no buffs keeps whatever loadRoleStats gave it.
		int count = values[ ++index ];
		if (count > 0) {
			loaded.buffs = new Vector();
		}
		for (int i = 0; i < count; ++i) {
			TableData buff = new TableData();
			index++;
			buff.buffKey = (short)values[index];
			index++;
			buff.framesLeft = (short)values[index];
			index++;
			// The child count may be 0, in which case no children Vector is created for the buff.
			short childCount = (short)values[index];
			for (int j = 0; j < childCount; ++j) {
				index++;
				short effectId = (short)values[index];
				index++;
				short actionIndex = (short)values[index];
				index++;
				short frameIndex = (short)values[index];
				index++;
				short elapsedTicks = (short)values[index];
				index++;
				short loopsLeft = (short)values[index];
				index++;
				short anchor = (short)values[index];
				// Buff children are attached to the current scene with a fixed -99 argument
				// instead of to the actor.
				UnitSprite child = new UnitSprite(effectId, GameCanvas2.getInstance().scene, -99);
				child.anim.setAction(actionIndex);
				child.anim.frameIndex = frameIndex;
				child.anim.elapsedTicks = elapsedTicks;
				child.anim.loopsLeft = loopsLeft;
				child.anchor = (byte)anchor;
				if (buff.children == null) {
					buff.children = new Vector();
				}
				buff.children.addElement(child);
			}
			index++;
			buff.mpApplied =(byte) values[index];
			
			index++;
			buff.healTimer = (short)values[index];			
			
			index++;
			buff.damageTimer = (short)values[index];
			
			index++;
			buff.tickDamage = (short)values[index];
			index++;
			// Only the id is stored here; linkReferences later turns it into the owner reference.
			buff.ownerId = values[index];
			loaded.buffs.addElement(buff);
		}
		index++;
		count = values[index];
		// Sprite children follow the buffs. Each one takes 18 units, read in the order encodeState
		// writes them.
		if (count > 0) {
			loaded.children = new Vector();
		}
		for (int k = 0; k < count; ++k) {
			index++;
			short effectId = (short)values[index];
			index++;
			short actionIndex = (short)values[index];
			index++;
			short frameIndex = (short)values[index];
			index++;
			short elapsedTicks = (short)values[index];
			index++;
			short loopsLeft = (short)values[index];
			index++;
			short anchor = (short)values[index];
			index++;
			short x = (short)values[index];
			index++;
			short y = (short)values[index];
			index++;
			short action = (short)values[index];
			index++;
			short actionVariant = (short)values[index];
			index++;
			short stage = (short)values[index];
			index++;
			short variant = (short)values[index];
			index++;
			byte facing = (byte)values[index];
			index++;
			byte group = (byte)values[index];
			index++;
			byte skillId = (byte)values[index];
			index++;
			byte skillKind = (byte)values[index];
			
			index++;
			byte chained = (byte)values[index];
			index++;
			int ownerId = values[index];
			// The constructor uses stage and group. The remaining values are set afterwards, and
			// the animation action is set before its frame.
			UnitSprite sprite = new UnitSprite(effectId, loaded,
					(byte)stage, (short)group, 0 );
			sprite.setX(x);
			sprite.setY(y);
			sprite.setAction(action, actionVariant);
			sprite.anchor= (byte)anchor;
			sprite.anim.setAction(actionIndex);
			// The animation is reset after its action is chosen, and the saved frame, ticks and
			// loops are written over the reset values.
			sprite.anim.reset();
			sprite.anim.frameIndex = frameIndex;
			sprite.anim.elapsedTicks = elapsedTicks;
			sprite.anim.loopsLeft = loopsLeft;
			sprite.variant = variant;
			sprite.facing = facing;
			sprite.skillId = skillId;
			sprite.skillKind = skillKind;
			sprite.chained = chained;
			sprite.ownerId= ownerId;
			loaded.children.addElement(sprite);
		}
		boolean replace = false;
		index++;
		count = values[index];
		// If the loaded stats object already carries quests, rows are overwritten in place with
		// setElementAt, which assumes the existing Vector has at least count entries; otherwise a
		// new Vector is filled.
		if (count > 0) {
			if (loaded.quests != null) {
				replace = true;
			} else {
				loaded.quests = new Vector();
			}
		}
		for (int l = 0; l < count; ++l) {
			StatRow row = new StatRow();
	        
			index++;
			row.skillId = (short)values[index];
			index++;
			row.cooldownLength = (short)values[index];
			index++;
			row.cooldownLeft = (short)values[index];
			index++;
			// Matches the inverted encoding: a stored 0 means learned.
			row.learned = (values[index] == 0);
			index++;
			row.offsetX = (short)values[index];
			index++;
			row.offsetY = (short)values[index];
			index++;
			row.width = (short)values[index];

			if (replace) {
				loaded.quests.setElementAt(row, l);
			} else {
				loaded.quests.addElement(row);
			}
		}
		index++;
		// Each queued entry is a length unit followed by that many ints.
		int queueCount = values[index];
		if (queueCount > 0) {
			loaded.actionQueue = new Vector();
		}
		for (int l = 0; l < queueCount; ++l) {
			index++;
			int[] actions = new int[values[index]];
			for (int m = 0; m < actions.length; ++m) {
				index++;
				actions[m] = values[index];
			}
			loaded.actionQueue.addElement(actions);
		}
		// readPos is the index of the last unit consumed, so callers pre-increment from it to
		// reach the next value.
		readPos = index;
		// Stats are recomputed once all fields and lists are in place.
		loaded.recalcStats();
		return loaded;
	}
	/**
	 * Appends second to first in a new array; a null first yields second itself, so the first call
	 * in an accumulating loop copies nothing.
	 */
	private static byte[] concat(byte[] first, byte[] second) {
		if (first != null) {
			int totalLen = first.length + second.length;
			byte[] combined = new byte[totalLen];
			System.arraycopy(first, 0, combined, 0, first.length);
			System.arraycopy(second, 0, combined, first.length, second.length);
			return combined;
		}
		return second;
	}

	/**
	 * Builds the save record for slotNo. It starts with a fixed 20-unit header (indices 0 to 19 in
	 * loadSlot), followed by the flag tables, event list, buffs, pending actions, hero and other
	 * actors. It then updates that slot's label and stamp.
	 */
	public static void saveSlot(int slotNo) {
		Vector chunks = new Vector();
		// Unit 0 is the map id, which loadSlot reads as the chapter.
		chunks.addElement(GameUtil.intToBytes( GameCanvas.worldState.mapId ));
		chunks.addElement(GameUtil.intToBytes( GameCanvas.routeStep ));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.score));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.highScore));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.displayTimer));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.elapsedTicks ));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.tienDanCount ));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.hero.heroState ));
		// routeStep is written a second time at unit 8; loadSlot assigns both copies, so the later
		// one wins.
		chunks.addElement( GameUtil.intToBytes( GameCanvas.routeStep ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.rememberedLevel ));
		// -1 means no panel. On load, this value becomes panelEffectId, and linkReferences picks
		// the hero sprite whose effectId matches it.
		if(GameCanvas.panel!=null)
			chunks.addElement( GameUtil.intToBytes( GameCanvas.panel.effectId ));
		else
			chunks.addElement( GameUtil.intToBytes(-1) );
		chunks.addElement( GameUtil.intToBytes( ResourceManager.upgradeLevels[0] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.upgradeLevels[1] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.upgradeLevels[2] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.upgradeLevels[3] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][1] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][2] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][3] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][9] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][10] ));
		// Each flag table is written as its length and then its entries, because loadSlot
		// re-creates the arrays at the saved length.
		chunks.addElement( GameUtil.intToBytes(ResourceManager.flagTable[0].length));
		for (int m = 0; m < ResourceManager.flagTable[0].length; ++m) {
			chunks.addElement(GameUtil.intToBytes( ResourceManager.flagTable[0][m] ));
		}
		chunks.addElement(GameUtil.intToBytes(ResourceManager.flagTable[1].length));
		for (int m = 0; m < ResourceManager.flagTable[1].length; ++m) {
			chunks.addElement(GameUtil.intToBytes( ResourceManager.flagTable[1][m] ));
		}
		chunks.addElement(GameUtil.intToBytes(ResourceManager.eventList.size()));
		for (int m = 0; m < ResourceManager.eventList.size(); ++m) {
			ItemData item = (ItemData)ResourceManager.eventList.elementAt(m);
			chunks.addElement( GameUtil.intToBytes(item.itemId) );
			chunks.addElement(GameUtil.intToBytes( item.amount) );
			chunks.addElement( GameUtil.intToBytes(item.cost) );
			// Four tiers are packed into decimal digits. Tiers 1,2,3,4 give 1234, and loadSlot
			// splits 1234 back into 1, 2, 3 and 4. This works only while tierB, tierC and tierD
			// stay within 0 to 9.
			chunks.addElement( GameUtil.intToBytes( item.tierA * 1000 + item.tierB * 100
					+ item.tierC * 10 + item.tierD) );
		}
		// Only the first buff list is saved, as item id and quantity pairs.
		if (ResourceManager.buffLists != null) {
			chunks.addElement(GameUtil.intToBytes( ResourceManager.buffLists[0].size()) );
		 	for (int n = 0; n < ResourceManager.buffLists[0].size(); ++n) {
				ProgressBar bar = (ProgressBar)ResourceManager.buffLists[0].elementAt(n);
				chunks.addElement( GameUtil.intToBytes(bar.itemId) );
				chunks.addElement(GameUtil.intToBytes( bar.quantity));
			}
		} else {
			chunks.addElement( GameUtil.intToBytes(0) );
		}
		if (GameCanvas.pendingActions != null) {
			chunks.addElement( GameUtil.intToBytes(GameCanvas.pendingActions.size()) );
			for (int n = 0; n < GameCanvas.pendingActions.size(); ++n) {
				short[] actions = (short[])GameCanvas.pendingActions.elementAt(n);
				chunks.addElement( GameUtil.intToBytes(actions.length) );
				for (int x = 0; x < actions.length; ++x) {
					chunks.addElement( GameUtil.intToBytes(actions[x]) );
				}
			}
		} else {
			chunks.addElement( GameUtil.intToBytes(0) );
		}
		// The hero always comes right after the pending actions, so loadSlot can decode it without
		// a marker.
		chunks.addElement( encodeState(GameCanvas.hero) );
    	Actor unit;
        // The count must equal the number of records written below, so it uses the same filter:
        // not the hero and state not 2.
        int otherCount=0;
        for (int o = 0; o < GameCanvas.worldState.actors.size(); o++) {
            unit = (Actor) GameCanvas.worldState.actors.elementAt(o);
            if (unit != GameCanvas.hero && unit.state != 2) {
            	otherCount++;
			}
		}
		chunks.addElement( GameUtil.intToBytes(otherCount) );
		for (int y = 0; y < GameCanvas.worldState.actors.size(); ++y) {
			unit = (Actor)GameCanvas.worldState.actors.elementAt(y);
			if (unit.state != 2
					&& unit != GameCanvas.hero) {
				byte[] encoded= encodeState(unit);
				// A null encoding is skipped without updating otherCount, which would desync the
				// count. encodeState as shown never returns null, because it always adds parts.
				if (encoded != null) {
					chunks.addElement(encoded);
				}
			}
		}
		byte[] result = null;
		for (int x = 0; x < chunks.size(); ++x) {
			result = concat(result, (byte[])chunks.elementAt(x));
		}
		GameUtil.saveRecord("dat" + slotNo, result);
		String hour, minute;
		// Calendar fields 11, 12, 1, 2 and 5 are hour of day, minute, year, zero-based month and
		// day of month. Hour and minute are zero-padded, so 9:05 becomes "09:05".
		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		if (now.get(11) < 10) {
			hour = "0" + now.get(11);
		} else {
			hour = now.get(11) + "";
		}
		if (now.get(12) < 10) {
			minute = "0" + now.get(12);
		} else {
			minute = now.get(12) + "";
		}
		String time = hour + ":" + minute;
		String year=String.valueOf(now.get(1));
		String month=String.valueOf(now.get(2)+1);
		String day=String.valueOf(now.get(5));
		if(now.get(2)+1<10)
			month="0"+(now.get(2) + 1);
		if(now.get(5)<10)
			day="0"+now.get(5);
		// The stamp reads "HH:mm  yyyy/MM/dd" with two spaces; the date's slashes come after the
		// label separator, so they do not disturb loadSlotIndex.
		slots[slotNo][1] = time + "  " + year + "/"
				+month+ "/"+day;
		// messages is indexed by mapId - 1, so mapId must be at least 1.
		slots[slotNo][0] = ResourceManager.messages[ GameCanvas.worldState.mapId -1];
		SaveManager.saveSlotIndex();
	}

	/**
	 * Reads slot slotNum back in saveSlot's order, creating a canvas if none is given. It resets
	 * the map cache, world and event list, reloads route assets for the saved chapter, restores
	 * globals, the hero and the other actors, links references, and enters the map.
	 */
	public static GameCanvas loadSlot(GameCanvas canvas, int slotNum) {
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		byte[] data = GameUtil.readRecord("dat" + slotNum);
		// Each 4 bytes become one int; any trailing bytes short of a full unit are dropped.
		int[] values = new int[data.length / 4];
		for (int z = 0; z < values.length; ++z) {
			values[z] = readInt(data, z);
		}
		int index = 0;
		int chapter = values[index];
		// Cached maps, the world and the event list are cleared before loadRouteAssets, so the
		// saved state replaces them instead of merging.
		GameCanvas.mapCache.clear();
		GameCanvas.worldState = null;
		ResourceManager.eventList.removeAllElements();
		GameCanvas.loadRouteAssets(chapter);
		GameCanvas.routeStep = values[1];
		ScoreBoard.score = values[2];
		// lastScore is set equal to score, so the loaded score does not show as a change.
		ScoreBoard.lastScore=ScoreBoard.score;
		ScoreBoard.highScore=values[3];
		ScoreBoard.displayTimer=values[4];
		GameCanvas.elapsedTicks = values[5];
		GameCanvas.tienDanCount = values[6];
		// heroState is held until decodeState has created the hero.
		int heroState = values[7];
		GameCanvas.routeStep = values[8];
		ResourceManager.rememberedLevel = (short) values[9];
		GameCanvas.panelEffectId = values[10];
		ResourceManager.upgradeLevels[0] = (short) values[11];
		ResourceManager.upgradeLevels[1] = (short) values[12];
		ResourceManager.upgradeLevels[2] = (short) values[13];
		ResourceManager.upgradeLevels[3] = (short) values[14];
		ResourceManager.monsterTable[0][1] = (short) values[15];
		ResourceManager.monsterTable[0][2] = (short) values[16];
		ResourceManager.monsterTable[0][3] = (short) values[17];
		ResourceManager.monsterTable[0][9] = (short) values[18];
		ResourceManager.monsterTable[0][10] = (short) values[19];
		// The fixed header ends at 19. From here each read pre-increments, so index always points
		// at the last value consumed.
		index = 20;
		ResourceManager.flagTable[0] = new short[values[index]];
		for (int i = 0; i < ResourceManager.flagTable[0].length; ++i) {
			ResourceManager.flagTable[0][i] = (short) values[ ++index ];
		}
		ResourceManager.flagTable[1] = new short[values[ ++index ]];
		for (int i = 0; i < ResourceManager.flagTable[1].length; ++i) {
			ResourceManager.flagTable[1][i] = (short) values[ ++index ];
		}
		int itemCount = values[ ++index ];
		ItemData item;
		for (int j = 0; j < itemCount; ++j) {
			item = new ItemData();
			item.itemId = (short) values[ ++index ];
			item.amount = (short) values[ ++index ];
			item.cost = (short) values[ ++index ];
			// Reverses the decimal packing from saveSlot: 1234 gives 1, 2, 3 and 4.
			item.tierA = (byte) (values[ ++index ] / 1000);
			item.tierB = (byte) (values[index] / 100 % 10);
			item.tierC = (byte) (values[index] / 10 % 10);
			item.tierD = (byte) (values[index] % 10);
			ResourceManager.eventList.addElement(item);
		}
		int buffCount = values[ ++index ];
		// buffLists is replaced by a single list; createBuff builds each entry from its item id,
		// and only the quantity is then taken from the record.
		ResourceManager.buffLists = new Vector[1];
		ResourceManager.buffLists[0] = new Vector();
		for (int k = 0; k < buffCount; ++k) {
			ProgressBar bar = new ProgressBar();
			bar.itemId = values[ ++index ];
			bar = ResourceManager.createBuff(bar.itemId);
			bar.quantity = values[ ++index ];
			ResourceManager.buffLists[0].addElement(bar);
		}		
		// Buffs are refreshed only after the whole list is rebuilt.
		ResourceManager.refreshBuffs();
		int actionCount = values[ ++index ];
		// An existing pendingActions Vector is kept, and the loaded entries are added after any
		// entries it already holds.
		if (GameCanvas.pendingActions == null) {
			GameCanvas.pendingActions = new Vector();
		}
		for (int i = 0; i < actionCount; ++i) {
			short[] actions = new short[values[ ++index ]];
			for (int m = 0; m < actions.length; ++m) {
				actions[m] = (short) values[ ++index ];
			}
			GameCanvas.pendingActions.addElement(actions);
		}
		// Moves to the hero's first unit; decodeState with isHero true also sets GameCanvas.hero.
		++index;
		Actor actor=decodeState(values, index, true, chapter);
		GameCanvas.hero.heroState = heroState;
		index = SaveManager.readPos;
		Vector actors = new Vector();
		Vector right = new Vector();
		// The count of other actors comes after the hero record. It matches saveSlot, which skips
		// the hero and any actor whose state is 2.
		int count = values[ ++index ];
		// Each actor starts one unit after the previous readPos, hence the pre-increment in the
		// call.
		for (int y = 0; y < count; ++y) {
			actor = decodeState(values, ++index, false,
					chapter);
			index = SaveManager.readPos;
			actors.addElement(actor);
		}
		// References are resolved only after every actor is decoded, because owner ids may point
		// to actors later in the list.
		linkAll(actors);
		// The hero is not in actors, so its sprite owners and buff owners are linked separately;
		// id 1 resolves to the hero itself.
		linkReferences(actors, GameCanvas.hero);
		canvas.enterMap(chapter, 0, actors);
		return canvas;
	}

	/**
	 * Links each decoded actor's references against the whole list, then recomputes its stats now
	 * that owners are set.
	 */
	private static void linkAll(Vector list) {
		for (int x = 0; x < list.size(); ++x) {
			Actor unit = (Actor)list.elementAt(x);
			linkReferences(list, unit);
			unit.recalcStats();
		}
	}

	/**
	 * Id 1 is taken to be the hero without searching. Otherwise the first actor whose spawnId
	 * equals id is returned.
	 */
	private static Actor findById(Vector list, int id) {
		Actor unit = null;
		if (id == 1) {
			return GameCanvas.hero;
		}
		for (int x = 0; x < list.size(); ++x) {
			unit = (Actor)list.elementAt(x);
			if (unit.spawnId == id) {
				break;
			}
		}
		return unit;
	}

	/**
	 * Replaces stored owner ids with actor references on the unit's child sprites and buffs. For
	 * the hero, it also restores GameCanvas.panel as the child whose effectId matches the saved
	 * panel id.
	 */
	private static void linkReferences(Vector list, Actor unit) {
		if (unit.children != null) {
			for (int x = 0; x < unit.children.size(); ++x) {
				UnitSprite sprite = (UnitSprite)unit.children.elementAt(x);
				if (sprite.ownerId != -1) {
					sprite.owner = findById(list, sprite.ownerId);
				}
				// A panel id of -1 means no panel was saved, so no sprite is chosen.
				if (unit == GameCanvas.hero &&
						GameCanvas.panelEffectId != -1
						&& sprite.effectId == GameCanvas.panelEffectId) {
					GameCanvas.panel = sprite;
				}
			}
		}
		if (unit.buffs != null) {
			for (int x = 0; x < unit.buffs.size(); ++x) {
				TableData data = (TableData)unit.buffs.elementAt(x);
				if (data != null) {
					// Buff owners are always resolved; unlike sprite owners, there is no -1 case,
					// since encodeState always writes an owner id.
					data.owner = findById(list, data.ownerId);
				}
			}
		}
	}
	// convert the 4 bytes data to an integer
	private static int readInt(byte[] bytes, int index) {
		// Returns 0 for a null array.
		if (bytes == null || bytes.length<index*4) {
			return 0;
		}
		int value = 0;
		// Builds the int from four bytes, high byte first, masking each with 255 so negative bytes
		// do not carry their sign into the higher bits.
		for (int i = index*4 ; i < index*4 + 4; ++i) {
			value <<= 8;
			value |= (bytes[i] & 255);
		}
		return value;
	}
}
