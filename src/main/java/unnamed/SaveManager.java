package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class SaveManager{
	// position in the value array right after the last unit read by decodeState
	private static int readPos=0;
	public static String[][] slots=new String[5][2];
	/**
	 * Each slot is written as "label/date|". An empty slot gets a placeholder label and "1". The
	 * label must not contain "/" or "|", or loading will split it wrongly.
	 */
	private static void saveSlotIndex(){
		if(slots!=null){
			StringBuffer mystr=new StringBuffer();
			for (int i = 0; i < slots.length; i++) {
				if(slots[i][0]!=null)
					mystr.append(slots[i][0]);
				else
					mystr.append("Kh\u00f4ng d\u1eef li\u1ec7u");
				mystr.append("/");
				// The test is on field 0 and not field 1, so a slot with a label but a null date
				// writes "null".
				if(slots[i][0]!=null)
					mystr.append(slots[i][1]);
				else
					mystr.append("1");
				mystr.append("|");
			}
			GameUtil.saveString("ms", mystr.toString());
		}
	}
	
	public static void loadSlotIndex(){
		String savedStr=GameUtil.readString("ms");
		if(savedStr!=null){
			String boder="|";
			String src=savedStr;
			Vector vector = new Vector();
	        int len = boder.length(), cutIndex = 0, cutIndex2;
	        // This splits on "|" and drops empty pieces. Because every entry ends with "|", the
	        // trailing slice is normally empty.
	        for ( cutIndex2 = src.indexOf(boder); cutIndex2 < src.length() && cutIndex2 != -1; cutIndex2 = src.indexOf(boder, cutIndex2 + len)) {
	            String slice = src.substring(cutIndex, cutIndex2);
	            if (slice != null&&!slice.equals("")) {
	                vector.addElement(slice);
	            }
	            cutIndex = cutIndex2 + len;
	        }
	        String lastSlice = src.substring(cutIndex + 1 - len);
	        if (lastSlice != null&&!lastSlice.equals("")) {
	            vector.addElement(lastSlice);
	        }
	        String[] items = new String[vector.size()];
	        for (int i = 0; i < vector.size(); ++i) {
	            items[i] = (String) vector.elementAt(i);
	        }
            // Entries fill slots from index 0. A stored index with more than 5 entries would
            // overflow slots, and an entry without "/" makes indexOf return -1, so substring
            // throws.
            for (int i = 0; i < items.length; i++) {
            	slots[i][0]=items[i].substring(0, items[i].indexOf("/"));
            	slots[i][1]=items[i].substring(items[i].indexOf("/")+1);
			}
			}

	}
	/**
	 * The slot is cleared in memory, the index is rewritten, and then the record data is deleted.
	 */
	public static void clearSlot(int i){
        slots[i][0] = null;
        slots[i][1] = null;
        saveSlotIndex();
        GameUtil.deleteRecord("dat" + i);
	}

	private static byte[] encodeState(Actor unit) {
		Vector parts = new Vector();
		parts.addElement( GameUtil.intToBytes(unit.spawnId) );
		parts.addElement( GameUtil.intToBytes(unit.baseSpawnId) );
		// Four bytes pack into one unit. level is stored in two places. The facing in byte 2 is
		// applied after loadSprite when loading.
		parts.addElement( new byte[] { unit.kind, (byte)unit.level, unit.sprite.facing, (byte)unit.spawnOffset } );
		// active is stored inverted, with 0 meaning active.
		parts.addElement( new byte[] { unit.side, (byte)unit.level, (byte)(unit.active ? 0 : 1), unit.state } );
		parts.addElement( GameUtil.intToBytes(unit.modelId) );
		parts.addElement( GameUtil.intToBytes(unit.hp) );
		parts.addElement( GameUtil.intToBytes(unit.mp) );
		parts.addElement( GameUtil.intToBytes(unit.xp) );
		parts.addElement( GameUtil.intToBytes(unit.gold) );
		parts.addElement( GameUtil.intToBytes(unit.getX()) );
		parts.addElement( GameUtil.intToBytes(unit.getY()) );
		parts.addElement( GameUtil.intToBytes(unit.spawnGroup) );
		parts.addElement( GameUtil.intToBytes(unit.energy) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.action ) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.actionIndex) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.frameIndex) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.elapsedTicks) );
		parts.addElement( GameUtil.intToBytes( unit.sprite.anim.loopsLeft) );
		// Byte 0 is padding, so the three tint bytes are read from offsets 1 to 3.
		parts.addElement( new byte[] { 0, unit.states[0], unit.states[1], unit.states[2] } );
		parts.addElement(GameUtil.intToBytes( unit.stats[0]) );
		parts.addElement(GameUtil.intToBytes( unit.stats[1]) );
		parts.addElement(GameUtil.intToBytes( unit.stats[2]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[0]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[1]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[2]) );
		parts.addElement( GameUtil.intToBytes( unit.extraStats[3]) );
		// Only bytes 2 and 3 carry flags.
		parts.addElement( new byte[] { 0, 0, unit.extraBytes[0], unit.extraBytes[1] } );
		if (unit.buffs != null) {
			parts.addElement( GameUtil.intToBytes(unit.buffs.size()) );
			for (int p = 0; p < unit.buffs.size(); ++p) {
				TableData data = (TableData)unit.buffs.elementAt(p);
				parts.addElement( GameUtil.intToBytes(data.kind) );
				parts.addElement( GameUtil.intToBytes(data.value) );
				int size = 0;
				// A null children list is written as a zero count, so the reader sees an empty
				// table.
				if (data.children != null) {
					parts.addElement( GameUtil.intToBytes(data.children.size()) );
					size = data.children.size();
				} else {
					parts.addElement( GameUtil.intToBytes(0) );
				}
				for (int q = 0; q < size; ++q) {
					UnitSprite att = (UnitSprite)data.children.elementAt(q);
					parts.addElement( GameUtil.intToBytes( att.effectId) );
					parts.addElement( GameUtil.intToBytes( att.anim.actionIndex) );
					parts.addElement( GameUtil.intToBytes( att.anim.frameIndex) );
					parts.addElement( GameUtil.intToBytes( att.anim.elapsedTicks) );
					parts.addElement( GameUtil.intToBytes( att.anim.loopsLeft) );
					parts.addElement( GameUtil.intToBytes( att.anchor) );
				}
				parts.addElement( GameUtil.intToBytes( data.level) );
				parts.addElement(  GameUtil.intToBytes( data.hp) );
				parts.addElement( GameUtil.intToBytes( data.mp) );
				parts.addElement( GameUtil.intToBytes( data.exp) );
				// The owner is stored by id and linked back by linkReferences through
				// TableData.slot. data.owner must be non-null here.
				parts.addElement( GameUtil.intToBytes( data.owner.spawnId) );
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		if (unit.children != null) {
			parts.addElement( GameUtil.intToBytes(unit.children.size()) );
			for (int r = 0; r < unit.children.size(); ++r) {
				UnitSprite sprite2 = (UnitSprite)unit.children.elementAt(r);
				parts.addElement( GameUtil.intToBytes( sprite2.effectId) );
				parts.addElement( GameUtil.intToBytes( sprite2.anim.actionIndex) );
				parts.addElement( GameUtil.intToBytes( sprite2.anim.frameIndex) );
				parts.addElement( GameUtil.intToBytes( sprite2.anim.elapsedTicks) );
				parts.addElement( GameUtil.intToBytes( sprite2.anim.loopsLeft) );
				parts.addElement( GameUtil.intToBytes( sprite2.anchor) );
				parts.addElement( GameUtil.intToBytes( sprite2.getX()) );
				parts.addElement( GameUtil.intToBytes( sprite2.getY()) );
				parts.addElement( GameUtil.intToBytes( sprite2.action) );
				parts.addElement( GameUtil.intToBytes( sprite2.variant) );
				parts.addElement( GameUtil.intToBytes( sprite2.stage) );
				parts.addElement( GameUtil.intToBytes( sprite2.variant) );
				parts.addElement( GameUtil.intToBytes( sprite2.facing) );
				parts.addElement( GameUtil.intToBytes( sprite2.group) );
				parts.addElement( GameUtil.intToBytes( sprite2.skillId) );
				parts.addElement (GameUtil.intToBytes( sprite2.skillKind));
				parts.addElement( GameUtil.intToBytes( sprite2.chained) );
				// -1 marks a sprite with no owner. linkReferences skips resolving it.
				if (sprite2.owner != null) {
					parts.addElement( GameUtil.intToBytes( ( (Actor)sprite2.owner).spawnId) );
				} else {
					parts.addElement( GameUtil.intToBytes( -1) );
				}
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		if (unit.quests != null) {
			parts.addElement( GameUtil.intToBytes(unit.quests.size()) );
			for (int s = 0; s < unit.quests.size(); ++s) {
				StatRow row = (StatRow)unit.quests.elementAt(s);
				parts.addElement( GameUtil.intToBytes( row.level) );
				parts.addElement( GameUtil.intToBytes( row.timeLeft) );
				parts.addElement( GameUtil.intToBytes( row.score) );
				// visible is stored inverted, with 0 meaning visible, to match decodeState.
				parts.addElement( GameUtil.intToBytes( (!row.visible) ? 1 : 0) );
				parts.addElement( GameUtil.intToBytes( row.offsetX) );
				parts.addElement( GameUtil.intToBytes( row.offsetY) );
				parts.addElement( GameUtil.intToBytes( row.width) );
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		if (unit.actionQueue != null) {
			parts.addElement( GameUtil.intToBytes(unit.actionQueue.size()) );
			for (int u = 0; u < unit.actionQueue.size(); ++u) {
				int[] list = (int[])unit.actionQueue.elementAt(u);
				parts.addElement( GameUtil.intToBytes(list.length) );
				for (int w = 0; w < list.length; ++w) {
					parts.addElement( GameUtil.intToBytes(list[w]) );
				}
			}
		} else {
			parts.addElement( GameUtil.intToBytes(0) );
		}
		byte[] result = null;
		for (int v = 0; v < parts.size(); ++v) {
			result = concat(result, (byte[])parts.elementAt(v) );
		}
		return result;
	}
	private static Actor decodeState(int[] values, int index, boolean isHero, int slotNoIndex) {
		Actor unit = new Actor();
		if (isHero) {
			GameCanvas.hero = unit;
		}
		
		int id = values[index];

		index++;
		// decodeState must consume units in exactly the order encodeState writes them, one int per
		// 4-byte unit, so any field added, removed or reordered in one method has to be mirrored
		// in the other or every later value shifts. The first unit (id) is held back and applied
		// to the stats object returned by loadRoleStats, not to the fresh Actor.
		unit.spawnId = unit.baseSpawnId=(short) values[index];
		index++;
		byte[] buff = GameUtil.intToBytes(values[index]);
		unit.spawnOffset = buff[3];
		unit.level = buff[1];
		unit.kind = buff[0];
		unit.spawnTick=slotNoIndex;
		index++;
		byte[] buff2 = GameUtil.intToBytes(values[index]);
		unit.side = buff2[0];
		unit.level = buff2[1];
		unit.active = (buff2[2] == 0);
		unit.state = buff2[3];
		index++;
		unit.modelId=(short) values[index];
		unit.loadSprite();		
		unit.sprite.facing = buff[2];
		Actor temp = ResourceManager.loadRoleStats( unit );
		temp.side =buff2[0];
		temp.level = buff[1];
		temp.spawnId = id;
		index++;
		temp.hp = values[index];
		index++;
		temp.mp =values[index];
		index++;
		temp.xp = values[index];
		index++;
		temp.gold = values[index];
		index++;
		short posx = (short)values[index];
		index++;
		short posy = (short)values[index];		
		temp.setX(posx);
		temp.setY(posy);
		index++;
		temp.spawnGroup = (short)values[index];
		
		index++;
		temp.energy = (short)values[index];
		
		index++;
		temp.sprite.setAction( (short)values[index], 0 );
		index++;
		temp.sprite.anim.setAction( (short)values[index] );
		index++;
		temp.sprite.anim.frameIndex = (short)values[index];
		index++;
		temp.sprite.anim.elapsedTicks = (short)values[index];
		index++;
		temp.sprite.anim.loopsLeft = (short)values[index];
		index++;
		byte[] buff3 = GameUtil.intToBytes(values[index]);
		temp.states[0] = buff3[1];
		temp.states[1] = buff3[2];
		temp.states[2] = buff3[3];
		index++;
		temp.stats[0] = values[index];
		index++;
		temp.stats[1] = values[index];
		index++;
		temp.stats[2] = values[index];
		index++;
		temp.extraStats[0] = (short)values[index];
		index++;
		temp.extraStats[1] = (short)values[index];
		index++;
		temp.extraStats[2] = (short)values[index];
		index++;
		temp.extraStats[3] = (short)values[index];
		index++;
		byte[] buff4 = GameUtil.intToBytes(values[index]);
		temp.extraBytes[0] = buff4[2];
		temp.extraBytes[1] = buff4[3];
		// Each list below is a count followed by that many records. A count of zero leaves the
		// field untouched rather than clearing it.
		int num = values[ ++index ];
		if (num > 0) {
			temp.buffs = new Vector();
		}
		for (int i = 0; i < num; ++i) {
			TableData table = new TableData();
			index++;
			table.kind = (short)values[index];
			index++;
			table.value = (short)values[index];
			index++;
			short attNum = (short)values[index];
			for (int j = 0; j < attNum; ++j) {
				index++;
				short level = (short)values[index];
				index++;
				short power = (short)values[index];
				index++;
				short guard = (short)values[index];
				index++;
				short agility = (short)values[index];
				index++;
				short luck = (short)values[index];
				index++;
				short team = (short)values[index];
				// Table children are rebuilt with -99 as the last constructor argument, and only
				// the saved stats are copied onto them.
				UnitSprite att = new UnitSprite(level, GameCanvas2.getInstance().scene, -99);
				att.anim.setAction(power);
				att.anim.frameIndex = guard;
				att.anim.elapsedTicks = agility;
				att.anim.loopsLeft = luck;
				att.anchor = (byte)team;
				if (table.children == null) {
					table.children = new Vector();
				}
				table.children.addElement(att);
			}
			index++;
			table.level =(byte) values[index];
			
			index++;
			table.hp = (short)values[index];			
			
			index++;
			table.mp = (short)values[index];
			
			index++;
			table.exp = (short)values[index];
			index++;
			table.slot = values[index];
			temp.buffs.addElement(table);
		}
		index++;
		num = values[index];
		if (num > 0) {
			temp.children = new Vector();
		}
		for (int k = 0; k < num; ++k) {
			index++;
			short slevel = (short)values[index];
			index++;
			short spower = (short)values[index];
			index++;
			short sguard = (short)values[index];
			index++;
			short sagility = (short)values[index];
			index++;
			short sluck = (short)values[index];
			index++;
			short steam = (short)values[index];
			index++;
			short shp = (short)values[index];
			index++;
			short smp = (short)values[index];
			index++;
			short satk = (short)values[index];
			index++;
			short sdef = (short)values[index];
			index++;
			short srangeA = (short)values[index];
			index++;
			short sframe = (short)values[index];
			index++;
			byte sfacing = (byte)values[index];
			index++;
			byte sspeed = (byte)values[index];
			index++;
			byte sstate = (byte)values[index];
			index++;
			byte smode = (byte)values[index];
			
			index++;
			byte stag = (byte)values[index];
			index++;
			int own = values[index];
			// The constructor uses stage and group. The remaining values are set afterwards, and
			// the animation action is set before its frame.
			UnitSprite sprite = new UnitSprite(slevel, temp,
					(byte)srangeA, (short)sspeed, 0 );
			sprite.setX(shp);
			sprite.setY(smp);
			sprite.setAction(satk, sdef);
			sprite.anchor= (byte)steam;
			sprite.anim.setAction((short)spower);
			sprite.anim.reset();
			sprite.anim.frameIndex = (short)sguard;
			sprite.anim.elapsedTicks = (short)sagility;
			sprite.anim.loopsLeft = sluck;
			sprite.variant = sframe;
			sprite.facing = sfacing;
			sprite.skillId = sstate;
			sprite.skillKind = smode;
			sprite.chained = stag;
			sprite.ownerId= own;
			temp.children.addElement(sprite);
		}
		boolean replace = false;
		index++;
		num = values[index];
		// If the loaded stats object already carries quests, rows are overwritten in place with
		// setElementAt, which assumes the existing Vector has at least num entries; otherwise a
		// new Vector is filled.
		if (num > 0) {
			if (temp.quests != null) {
				replace = true;
			} else {
				temp.quests = new Vector();
			}
		}
		for (int l = 0; l < num; ++l) {
			StatRow chunk = new StatRow();
	        
			index++;
			chunk.level = (short)values[index];
			index++;
			chunk.timeLeft = (short)values[index];
			index++;
			chunk.score = (short)values[index];
			index++;
			chunk.visible = (values[index] == 0);
			index++;
			chunk.offsetX = (short)values[index];
			index++;
			chunk.offsetY = (short)values[index];
			index++;
			chunk.width = (short)values[index];

			if (replace) {
				temp.quests.setElementAt(chunk, l);
			} else {
				temp.quests.addElement(chunk);
			}
		}
		index++;
		int again = values[index];
		if (again > 0) {
			temp.actionQueue = new Vector();
		}
		for (int l = 0; l < again; ++l) {
			index++;
			int[] lst2 = new int[values[index]];
			for (int m = 0; m < lst2.length; ++m) {
				index++;
				lst2[m] = values[index];
			}
			temp.actionQueue.addElement(lst2);
		}
		// Callers continue from readPos, which points at the last unit consumed, not one past it,
		// so they pre-increment before reading the next value.
		readPos = index;
		temp.recalcStats();
		return temp;
	}
	/**
	 * A null first array returns the second array itself, not a copy. This lets the concatenation
	 * loops start from a null result.
	 */
	private static byte[] concat(byte[] arr1, byte[] arr2) {
		if (arr1 != null) {
			int totalLen = arr1.length + arr2.length;
			byte[] combined = new byte[totalLen];
			System.arraycopy(arr1, 0, combined, 0, arr1.length);
			System.arraycopy(arr2, 0, combined, arr1.length, arr2.length);
			return combined;
		}
		return arr2;
	}

	public static void saveSlot(int slotNo) {
		Vector chunks = new Vector();
		chunks.addElement(GameUtil.intToBytes( GameCanvas.worldState.mapId ));
		chunks.addElement(GameUtil.intToBytes( GameCanvas.routeStep ));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.score));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.highScore));
		chunks.addElement(GameUtil.intToBytes(ScoreBoard.displayTimer));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.elapsedTicks ));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.stepCount ));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.hero.heroState ));
		chunks.addElement( GameUtil.intToBytes( GameCanvas.routeStep ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.status ));
		// -1 means no panel. On load, this value becomes selectedMap, and linkReferences picks the
		// hero sprite whose effectId matches it.
		if(GameCanvas.panel!=null)
			chunks.addElement( GameUtil.intToBytes( GameCanvas.panel.effectId ));
		else
			chunks.addElement( GameUtil.intToBytes(-1) );
		chunks.addElement( GameUtil.intToBytes( ResourceManager.fightParams[0] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.fightParams[1] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.fightParams[2] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.fightParams[3] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][1] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][2] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][3] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][9] ));
		chunks.addElement( GameUtil.intToBytes( ResourceManager.monsterTable[0][10] ));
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
			ItemData tdata = (ItemData)ResourceManager.eventList.elementAt(m);
			chunks.addElement( GameUtil.intToBytes(tdata.itemId) );
			chunks.addElement(GameUtil.intToBytes( tdata.amount) );
			chunks.addElement( GameUtil.intToBytes(tdata.cost) );
			// The four tiers are packed as decimal digits, so each must stay in 0..9. Example:
			// tiers 1,2,3,4 give 1234, and loadSlot splits them back with /1000, /100%10, /10%10
			// and %10.
			chunks.addElement( GameUtil.intToBytes( tdata.tierA * 1000 + tdata.tierB * 100
					+ tdata.tierC * 10 + tdata.tierD) );
		}
		if (ResourceManager.buffLists != null) {
			chunks.addElement(GameUtil.intToBytes( ResourceManager.buffLists[0].size()) );
		 	for (int n = 0; n < ResourceManager.buffLists[0].size(); ++n) {
				ProgressBar bar = (ProgressBar)ResourceManager.buffLists[0].elementAt(n);
				chunks.addElement( GameUtil.intToBytes(bar.itemId) );
				chunks.addElement(GameUtil.intToBytes( bar.index));
			}
		} else {
			chunks.addElement( GameUtil.intToBytes(0) );
		}
		if (GameCanvas.pendingActions != null) {
			chunks.addElement( GameUtil.intToBytes(GameCanvas.pendingActions.size()) );
			for (int n = 0; n < GameCanvas.pendingActions.size(); ++n) {
				short[] list2 = (short[])GameCanvas.pendingActions.elementAt(n);
				chunks.addElement( GameUtil.intToBytes(list2.length) );
				for (int x = 0; x < list2.length; ++x) {
					chunks.addElement( GameUtil.intToBytes(list2[x]) );
				}
			}
		} else {
			chunks.addElement( GameUtil.intToBytes(0) );
		}
		chunks.addElement( encodeState(GameCanvas.hero) );
    	Actor unit;
        int len=0;
        for (int o = 0; o < GameCanvas.worldState.actors.size(); o++) {
            unit = (Actor) GameCanvas.worldState.actors.elementAt(o);
            // Both loops must apply the same filter, so that the count written here equals the
            // number of records that follow.
            if (unit != GameCanvas.hero && unit.state != 2) {
            	len++;
			}
		}
		chunks.addElement( GameUtil.intToBytes(len) );
		for (int y = 0; y < GameCanvas.worldState.actors.size(); ++y) {
			unit = (Actor)GameCanvas.worldState.actors.elementAt(y);
			if (unit.state != 2
					&& unit != GameCanvas.hero) {
				byte[] list4= encodeState(unit);
				// A null encoding is skipped without updating len, which would desync the count.
				// encodeState as shown never returns null, because it always adds parts.
				if (list4 != null) {
					chunks.addElement(list4);
				}
			}
		}
		byte[] result = null;
		for (int x = 0; x < chunks.size(); ++x) {
			result = concat(result, (byte[])chunks.elementAt(x));
		}
		GameUtil.saveRecord("dat" + slotNo, result);
		String h, m;
		// The Calendar field numbers are 11 for HOUR_OF_DAY, 12 for MINUTE, 1 for YEAR, 2 for
		// MONTH (0-based, hence +1) and 5 for DAY_OF_MONTH. Single digits are zero-padded, so 9:05
		// on 3 March shows as 09:05 and month 03, day 03.
		Calendar t = Calendar.getInstance(TimeZone.getDefault());
		if (t.get(11) < 10) {
			h = "0" + t.get(11);
		} else {
			h = t.get(11) + "";
		}
		if (t.get(12) < 10) {
			m = "0" + t.get(12);
		} else {
			m = t.get(12) + "";
		}
		String tim = h + ":" + m;
		String y=String.valueOf(t.get(1));
		String mn=String.valueOf(t.get(2)+1);
		String d=String.valueOf(t.get(5));
		if(t.get(2)+1<10)
			mn="0"+(t.get(2) + 1);
		if(t.get(5)<10)
			d="0"+t.get(5);
		// The result has the form "HH:MM  YYYY/MM/DD", with two spaces. loadSlotIndex keeps
		// everything after the first "/", so the date's own slashes stay inside the second field.
		slots[slotNo][1] = tim + "  " + y + "/"
				+mn+ "/"+d;
		// The label shown for the slot is the message for the chapter, and the list is 1-based.
		// Chapter 1 uses messages[0].
		slots[slotNo][0] = ResourceManager.messages[ GameCanvas.worldState.mapId -1];
		SaveManager.saveSlotIndex();
	}

	public static GameCanvas loadSlot(GameCanvas g, int slotNum) {
		if (g == null) {
			g = new GameCanvas();
		}
		byte[] dat1 = GameUtil.readRecord("dat" + slotNum);
		// Any trailing bytes that do not fill a whole 4-byte unit are dropped.
		int[] values = new int[dat1.length / 4];
		for (int z = 0; z < values.length; ++z) {
			values[z] = readInt(dat1, z);
		}
		int index = 0;
		int chapter = values[index];
		// Map cache, world state and event list are reset before the route assets load, so that
		// stale entries from the previous game don't mix with the loaded ones.
		GameCanvas.mapCache.clear();
		GameCanvas.worldState = null;
		ResourceManager.eventList.removeAllElements();
		GameCanvas.loadRouteAssets(chapter);
		GameCanvas.routeStep = values[1];
		ScoreBoard.score = values[2];
		ScoreBoard.lastScore=ScoreBoard.score;
		ScoreBoard.highScore=values[3];
		ScoreBoard.displayTimer=values[4];
		GameCanvas.elapsedTicks = values[5];
		GameCanvas.stepCount = values[6];
		int st = values[7];
		GameCanvas.routeStep = values[8];
		ResourceManager.status = (short) values[9];
		GameCanvas.selectedMap = values[10];
		ResourceManager.fightParams[0] = (short) values[11];
		ResourceManager.fightParams[1] = (short) values[12];
		ResourceManager.fightParams[2] = (short) values[13];
		ResourceManager.fightParams[3] = (short) values[14];
		ResourceManager.monsterTable[0][1] = (short) values[15];
		ResourceManager.monsterTable[0][2] = (short) values[16];
		ResourceManager.monsterTable[0][3] = (short) values[17];
		ResourceManager.monsterTable[0][9] = (short) values[18];
		ResourceManager.monsterTable[0][10] = (short) values[19];
		// The header has a fixed size of 20 units (0..19). From here on, the layout is
		// variable-length and every read uses a pre-incremented index.
		index = 20;
		ResourceManager.flagTable[0] = new short[values[index]];
		for (int i = 0; i < ResourceManager.flagTable[0].length; ++i) {
			ResourceManager.flagTable[0][i] = (short) values[ ++index ];
		}
		ResourceManager.flagTable[1] = new short[values[ ++index ]];
		for (int i = 0; i < ResourceManager.flagTable[1].length; ++i) {
			ResourceManager.flagTable[1][i] = (short) values[ ++index ];
		}
		int num2 = values[ ++index ];
		ItemData tdata;
		for (int j = 0; j < num2; ++j) {
			tdata = new ItemData();
			tdata.itemId = (short) values[ ++index ];
			tdata.amount = (short) values[ ++index ];
			tdata.cost = (short) values[ ++index ];
			// This reverses the decimal packing done in saveSlot, so 1234 yields tiers 1, 2, 3 and
			// 4.
			tdata.tierA = (byte) (values[ ++index ] / 1000);
			tdata.tierB = (byte) (values[index] / 100 % 10);
			tdata.tierC = (byte) (values[index] / 10 % 10);
			tdata.tierD = (byte) (values[index] % 10);
			ResourceManager.eventList.addElement(tdata);
		}
		int num3 = values[ ++index ];
		ResourceManager.buffLists = new Vector[1];
		ResourceManager.buffLists[0] = new Vector();
		for (int k = 0; k < num3; ++k) {
			ProgressBar p = new ProgressBar();
			p.itemId = values[ ++index ];
			// The buff is rebuilt from its item id by createBuff. Only index comes from the save,
			// so the first ProgressBar object is discarded.
			p = ResourceManager.createBuff(p.itemId);
			p.index = values[ ++index ];
			ResourceManager.buffLists[0].addElement(p);
		}		
		ResourceManager.refreshBuffs();
		int num4 = values[ ++index ];
		// Loaded actions are appended to any existing pending list rather than replacing it.
		if (GameCanvas.pendingActions == null) {
			GameCanvas.pendingActions = new Vector();
		}
		for (int i = 0; i < num4; ++i) {
			short[] list3 = new short[values[ ++index ]];
			for (int m = 0; m < list3.length; ++m) {
				list3[m] = (short) values[ ++index ];
			}
			GameCanvas.pendingActions.addElement(list3);
		}
		++index;
		// The hero record follows the pending-action lists directly. Its heroState comes from the
		// header value read earlier, because decodeState replaces GameCanvas.hero with a new
		// object.
		Actor hRole=decodeState(values, index, true, chapter);
		GameCanvas.hero.heroState = st;
		index = SaveManager.readPos;
		Vector left = new Vector();
		Vector right = new Vector();
		// The count of other actors comes after the hero record. It matches saveSlot, which skips
		// the hero and any actor whose state is 2.
		int count = values[ ++index ];
		for (int y = 0; y < count; ++y) {
			hRole = decodeState(values, ++index, false,
					chapter);
			index = SaveManager.readPos;
			left.addElement(hRole);
		}
		// References are resolved only after every actor is decoded, because a sprite or table can
		// name an actor that appears later in the record.
		linkAll(left);
		linkReferences(left, GameCanvas.hero);
		g.enterMap(chapter, 0, left);
		return g;
	}

	private static void linkAll(Vector list) {
		for (int x = 0; x < list.size(); ++x) {
			Actor unit = (Actor)list.elementAt(x);
			linkReferences(list, unit);
			unit.recalcStats();
		}
	}

	/**
	 * Id 1 always resolves to the hero, which is not in the list. If no id matches, the last
	 * element examined is returned, or null for an empty list.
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

	private static void linkReferences(Vector list, Actor unit) {
		if (unit.children != null) {
			for (int x = 0; x < unit.children.size(); ++x) {
				UnitSprite sprite = (UnitSprite)unit.children.elementAt(x);
				if (sprite.ownerId != -1) {
					sprite.owner = findById(list, sprite.ownerId);
				}
				// Only the hero's sprites can become GameCanvas.panel.
				if (unit == GameCanvas.hero &&
						GameCanvas.selectedMap != -1
						&& sprite.effectId == GameCanvas.selectedMap) {
					GameCanvas.panel = sprite;
				}
			}
		}
		if (unit.buffs != null) {
			for (int x = 0; x < unit.buffs.size(); ++x) {
				TableData data = (TableData)unit.buffs.elementAt(x);
				if (data != null) {
					data.owner = findById(list, data.slot);
				}
			}
		}
	}
	// convert the 4 bytes data to an integer
	private static int readInt(byte[] bytes, int index) {
		// A bound check against index*4 still lets a partially short array reach the loop.
		if (bytes == null || bytes.length<index*4) {
			return 0;
		}
		int res = 0;
		for (int i = index*4 ; i < index*4 + 4; ++i) {
			res <<= 8;
			res |= (bytes[i] & 255);
		}
		return res;
	}
}
