/*
 * Turns numeric action codes from menus, dialogs and widgets into game effects through one long
 * if-else chain in onAction. Most branches work on the inherited screen: they push or pop sprites,
 * open menu panels, or show messages and two-button dialogs. Each dialog button id is itself an
 * action code that comes back into onAction, so flows such as 1130 to 1131 to 1132 are built one
 * step at a time. Some branches call onAction directly, as 1128, 1138 and 1106 do. Shared state
 * lives in static fields of ResourceManager, GameUtil and the canvas classes, which several
 * branches reset or change; formatBonus builds the bonus lines shown after a point allocation.
 */
package unnamed;

import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

/**
 * Keeps no state of its own and adds only dispatch logic to LevelLoader; the screen field used in
 * every branch comes from that superclass chain.
 */
public final class CommandHandler extends LevelLoader {
    public CommandHandler(GameEngine engine) {
        super(engine);
    }
	/**
	 * source is the widget that raised the action and may be null when a branch calls onAction on
	 * itself; only branches 1021 and 1128 read it.
	 */
	public final void onAction(int action, Widget source) {
		// Logs every incoming code to standard output before dispatch, including codes that match
		// no branch and do nothing.
		System.out.println("执行指令"+action);
		// Action 0 pops the top sprite, and it is the back-button id for most dialogs built below,
		// as in new short[]{1137, 0}.
		if (action == 0) {
			screen.removeLastSprite();
		} else if (action == 2105) {
            // Opens the shop on top of the current sprites without popping any; 1127 opens the
            // same menu after popping two sprites.
            ShopMenu shopMenu = new ShopMenu();
            shopMenu.init();
            screen.addSprite(shopMenu);
        }else if (action == 1003) {
			// Codes 1003 and 1005 to 1008 map to panels 0 to 4 in order, so 1003 opens panel 0 and
			// 1008 opens panel 4.
			screen.showMenuPanel(0);
		} else if (action == 1004) {
            // The cast assumes screen.scene is always a com.lanmera.GameCanvas; another display
            // type would throw ClassCastException here.
            com.lanmera.GameCanvas canvas = (com.lanmera.GameCanvas) screen.scene;
            // The pause menu opens only when the canvas has no dialog or its dialog is hidden, so
            // it never stacks over a visible dialog.
            if (canvas.dialog == null || !canvas.dialog.visible) {
                ChoiceMenu pauseMenu = new ChoiceMenu((short) 1);
                pauseMenu.init();
                screen.addSprite(pauseMenu);
            }
		} else if (action == 1005) {
			screen.showMenuPanel(1);
		} else if (action == 1006) {
			screen.showMenuPanel(2);
		} else if (action == 1007) {
			screen.showMenuPanel(3);
		} else if (action == 1008) {
			screen.showMenuPanel(4);
		} else if (action == 1009) {
			// Replaces the top sprite with slot menu 9005; 1122 later finds the menu by that id to
			// read the chosen slot, so the id must stay in step.
			screen.removeLastSprite();
			SaveSlotMenu saveMenu = new SaveSlotMenu(9005);
			saveMenu.init();
			screen.addSprite(saveMenu);
		} else if (action == 1010) {
			// Unlike 1009, this pushes slot menu 9002 without popping the current sprite.
			SaveSlotMenu soundMenu = new SaveSlotMenu(9002);
			soundMenu.init();
			screen.addSprite(soundMenu);
		} else if (action == 1011) {
			// Inventories, loaded resources and their keys, and world state are all dropped before the
			// menu scene is set, so a later game starts without data left from this one.
			ResourceManager.buffLists = null;
            ResourceManager.clearLoadedKeys();
            ResourceManager.loadedKeys.removeAllElements();
			com.lanmera.GameCanvas.worldState = null;
            com.lanmera.GameCanvas2.getInstance().setScene(new com.lanmera.MenuScreen());
		} else if (action == 1020) {
			// Branches 1020, 1100 and 1101 share one pattern: act only while sprites are on
			// screen, look up panel host 2234, and return early when nothing is selected.
			if(!screen.isScreenClear()){
                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getSelected() == null) {
                    return;
                }
                ProgressBar item;
                // The selection is cast to ProgressBar; its itemId and the constant 15 go to
                // ProgressBar.getValue, whose result is the text id shown in message 7012.
                item = (ProgressBar) panelHost.getSelected();
                screen.showMessage((short) 7012,
                        ResourceManager.getConxText(ProgressBar.getValue((short) item.itemId, 15)));
            }
		} else if (action == 1021) {
			// Unlike 1020, the selection here is read from source, so a caller must pass a
			// non-null widget whose selection is an ItemData.
			if (source.getSelected() == null) {
				return;
			}

			ItemData item;
			item = (ItemData) source.getSelected();
			screen.showMessage((short) 7012,
					ResourceManager.getConxText(TableData.getShopItemValue(item.itemId, 3)));
		} else if (action == 1022) {
			screen.removeLastSprite();
            // 1022 and 1023 are a pair: muting sets the flag and stops every sound, while unmuting
            // clears it and restarts map music on the current scene, which must be a GameCanvas.
            GameUtil.soundMuted = true;
            com.lanmera.BaseScreen.stopAllSounds();
		} else if (action == 1023) {
            screen.removeLastSprite();
            GameUtil.soundMuted = false;
            ((com.lanmera.GameCanvas) com.lanmera.GameCanvas2.getInstance().scene).restartMapMusic();
		} else if (action == 1024) {
            // Saves to whatever saveSlot already holds; 1122 sets the slot from the save menu
            // before starting the same thread.
            com.lanmera.GameCanvas.startSaveThread();
		} else if (action == 1025) {
        } else if (action == 1100) {
			if(!screen.isScreenClear()){
                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getSelected() == null) {
                    return;
                }
                ProgressBar item;
                item = (ProgressBar) panelHost.getSelected();
                // The top sprite, the item choice menu opened by 1120, is popped before the item
                // is used.
                screen.removeLastSprite();
                Actor.useItem(item);
            }
		} else if (action == 1101) {
			if(!screen.isScreenClear()){
				short textId = 148;
                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getSelected() == null) {
                    return;
                }
                ProgressBar item;
                item = (ProgressBar) panelHost.getSelected();
                // The item leaves the first buff list; ids 3 and 4 also empty buffSlots 0 and 1,
                // so neither slot keeps a reference to a dropped item.
                ResourceManager.buffLists[0].removeElement(item);
                if (item.itemId == 3) {
                    ResourceManager.buffSlots[0] = null;
                }
                if (item.itemId == 4) {
                    ResourceManager.buffSlots[1] = null;
                }
                com.lanmera.BaseScreen.showMessageDefault(ResourceManager.getConxText(textId));
                screen.removeLastSprite();
                // Three pops close the top three sprites, and refreshBuffs runs last so the buff
                // data is rebuilt after the removal.
                screen.removeLastSprite();
                screen.removeLastSprite();
                ResourceManager.refreshBuffs();
            }
		} else if (action == 1102) {
			if(!screen.isScreenClear()){
                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                // An index of -1 means no row is selected in panel 2234, and 1102, 1103 and 1105
                // all stop there.
                if (panelHost.getIndex() == -1) {
                    return;
                }
                // The cap is checked before any points are added, so it only turns away a stat
                // already at 99 or more.
                if (ResourceManager.upgradeLevels[panelHost.getIndex()] >= 99) {
                    screen.removeLastSprite();
                    screen.showMessage((short) 7012,
                            RankPanel.statNames[panelHost.getIndex()] + ResourceManager.getConxText(144));
                    return;
                }
                StringBuffer sb;
                ProgressBar buff;
                // Stat row i uses buff item id i + 7 and the name at names[i + 6]; with no such
                // buff, a dialog offers the shop through 1127 or closes through 0.
                if ((buff = ResourceManager.findBuff(panelHost.getIndex() + 7)) == null) {
                    screen.removeLastSprite();
                    (sb = new StringBuffer()).append(ItemRenderer.title);
                    sb.append(' ');
                    sb.append(ResourceManager.getConxText(146)).append(ResourceManager.names[panelHost.getIndex() + 6])
                        .append(ResourceManager.getConxText(147)).append(",B\u1EA1n c\u00F3 mu\u1ED1n v\u00E0o shop \u0111\u1ED3 kh\u00F4ng?");
                    screen.showDialog(
                        new String[]{"X\u00E1c nh\u1EADn", "Tr\u1EDF v\u1EC1"},
                        sb.toString(), new short[]{1127, 0});
                    return;
                }
                // buff.quantity is both the number of points added and the value the message shows,
                // so it is read before it is set to zero below.
                ResourceManager.upgradeLevels[panelHost.getIndex()] += buff.quantity;
                // Levels are raised first and the bonus applied with the same quantity, so
                // formatBonus below reads the new level.
                ResourceManager.applyBonus(panelHost.getIndex(), buff.quantity);
                (sb = new StringBuffer()).append(ItemRenderer.title);
                sb.append(' ');
                sb.append(RankPanel.statNames[panelHost.getIndex()]);
                sb.append(ResourceManager.getConxText(145));

                sb.append('\n');
                sb.append(ResourceManager.getConxText(171));
                sb.append(ResourceManager.names[panelHost.getIndex() + 6]);
                sb.append(buff.quantity);
                sb.append(ResourceManager.getConxText(172));

                sb.append('\n');
                // Rows 0 to 3 get a bonus line with text ids 149 to 152; any other index gets no
                // bonus line.
                if (panelHost.getIndex() == 0) {
                    sb.append(formatBonus(0, 149, buff.quantity));
                } else if (panelHost.getIndex() == 1) {
                    sb.append(formatBonus(1, 150, buff.quantity));
                } else if (panelHost.getIndex() == 2) {
                    sb.append(formatBonus(2, 151, buff.quantity));
                } else if (panelHost.getIndex() == 3) {
                    sb.append(formatBonus(3, 152, buff.quantity));
                }

                // Zeroing the quantity and dropping the buff from list 0 ensures the same points
                // cannot be applied a second time.
                buff.quantity = 0;
                ResourceManager.buffLists[0].removeElement(buff);
                screen.removeLastSprite();
                screen.showMessage((short) 7012, sb.toString());
                // 第一次加点时触发脚本
                boolean firstAllocation = true;
                // Sums every upgrade level after this allocation; script 10062 runs only when the
                // sum is at most 1, so levels {1,0,0,0} run it and {1,1,0,0} do not.
                int total = 0;
                for(int i = 0; i < ResourceManager.upgradeLevels.length; i++) {
                    total += ResourceManager.upgradeLevels[i];
                }
                if(total > 1) {
                    firstAllocation = false;
                }
                if (firstAllocation) {
                    ((com.lanmera.GameCanvas) com.lanmera.GameCanvas2.getInstance().scene).runScript(10062);
                }
            }
			}
            else if(action==1103){
            if(!screen.isScreenClear()){

                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getIndex() == -1) {
                    return;
                }

                // Shows the description whose text id StatRow.getTableShort returns for the
                // selected row index and the constant 52.
                screen.showMessage((short) 7012,
                        ResourceManager.getConxText(StatRow.getTableShort((short) panelHost.getIndex(), (byte) 52)));
            }
        } else if (action == 1105) {
			if(!screen.isScreenClear()){

                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getIndex() == -1) {
                    return;
                }

                StringBuffer buffer;

                (buffer = new StringBuffer())
                    .append(ResourceManager.getConxText(87 + panelHost.getIndex()));
                buffer.append("\n");
                // Appends text 173 + i, then table48[0][2i + 1] plus upgradeLevels[i] / 5 with a
                // percent sign; integer division means level 14 adds 2, and row 1 reads
                // table48[0][3].
                buffer.append(ResourceManager.getConxText(panelHost.getIndex() + 173)).append(
                    ResourceManager.table48[0][2 * panelHost.getIndex() + 1]
                        + ResourceManager.upgradeLevels[panelHost.getIndex()] / 5)
                    .append("%");
                screen.showMessage((short) 7012, buffer.toString());
            }
		} else if (action == 1106) {
			screen.removeLastSprite();
			// Action 1006 is forwarded with screen.hero as the source, which leads to
			// showMenuPanel(2).
			this.onAction(1006, screen.menuPanel);
        } else if (action == 1107) {
            // Revive: all sprites are cleared, the hero respawns from table data, and state,
            // active flag, hp, position, sprite action and event time are reset before
            // recalcStats.
            screen.clearSprites();
            com.lanmera.GameCanvas.hero.spawnFromTable((short) 0, (byte) 0, (short) 29, 1, 52,
                    0, null, null);
            com.lanmera.GameCanvas.hero.state = 0;
            com.lanmera.GameCanvas.hero.active = true;
            com.lanmera.GameCanvas.hero.hp = com.lanmera.GameCanvas.hero.maxHp;
            com.lanmera.GameCanvas.hero.posX = com.lanmera.GameCanvas.hero.spawnX;
            com.lanmera.GameCanvas.hero.posY = com.lanmera.GameCanvas.hero.spawnY;
            // Action 0 is set with the sprite's current variant, so the pose resets without
            // changing its variant.
            com.lanmera.GameCanvas.hero.sprite.setAction((short) 0, com.lanmera.GameCanvas.hero.sprite.variant);
            // lastEventTime is set to -1 so no earlier timestamp carries over into the revived
            // hero.
            com.lanmera.GameCanvas.hero.lastEventTime = -1L;
            com.lanmera.GameCanvas.hero.recalcStats();

            // The key prompt is hidden and made inactive so play resumes with nothing drawn
            // on top.
            com.lanmera.GameCanvas2.getInstance().scene.ui.prompt.visible = false;
            com.lanmera.GameCanvas2.getInstance().scene.ui.prompt.active = false;
		} else if (action == 1108) {
			SaveSlotMenu loadMenu = new SaveSlotMenu(9004);
			loadMenu.init();
			screen.addSprite(loadMenu);
		} else if (action == 1109) {
            // Labels and target codes are parallel arrays matched by position, so label 123
            // dispatches 1102 and label 105 dispatches 1105.
            ChoiceMenu statMenu = new ChoiceMenu((short) 3);
            statMenu.init();
            statMenu.setItemLabels(new short[] { 123, 105} );
            statMenu.setItemIds(new short[] { 1102, 1105});
            if (screen != null) {
                screen.addSprite(statMenu);
            }
        }
		else if (action == 1120) {
            if (!screen.isScreenClear()) {
                MenuPanelHost panelHost = (MenuPanelHost) screen.findSpriteById((short) 2234);
                if (panelHost.getSelected() == null) {
                    return;
                }
                // Item menu entries dispatch 1100 (use), 1020 (describe) and 1101 (discard),
                // paired by position with labels 104, 105 and 106.
                ChoiceMenu itemMenu = new ChoiceMenu((short) 2);
                itemMenu.init();
                itemMenu.setItemLabels(new short[]{104, 105, 106});
                itemMenu.setItemIds(new short[]{1100, 1020, 1101});
                if (screen != null) {
                    screen.addSprite(itemMenu);
                }
            }
        }
		else if (action == 1121) {
			SaveSlotMenu loadMenu;
            // Loading runs only when slot menu 9004 exists and a row is selected; its index is
            // narrowed to a byte and stored as saveSlot with mode set to 1.
            if ((loadMenu = (SaveSlotMenu) screen.findSpriteById((short)9004)) != null && loadMenu.getSelected() != null) {
                screen.clearSprites();
                com.lanmera.GameCanvas.mode = 1;
                com.lanmera.GameCanvas.saveSlot = (byte) loadMenu.getIndex();

                com.lanmera.GameCanvas2.getInstance().scene.ui.prompt.visible = false;
                com.lanmera.GameCanvas2.getInstance().scene.ui.prompt.active = false;
                // The prompt is hidden and the popup cleared after the load request, matching the
                // cleanup in the revive branch 1107.
                com.lanmera.GameCanvas.popup = null;
            }

		}
		else if (action == 1122) {
			SaveSlotMenu saveMenu;
			// Without slot menu 9005 on screen nothing is saved; otherwise its index becomes
			// saveSlot before the save thread starts.
			if ((saveMenu = (SaveSlotMenu) screen.findSpriteById((short)9005)) != null) {
                com.lanmera.GameCanvas.saveSlot = (byte) saveMenu.getIndex();
				com.lanmera.GameCanvas.startSaveThread();
			}
		}else if (action == 1123) {
			LevelMapScreen levelMap;
			if ((levelMap = (LevelMapScreen) screen.findSpriteById((short) 30000)) != null) {
				// Forwards key code 18 with -1 as the second argument to the level map sprite with
				// id 30000, when it is present.
				levelMap.onKey(18, -1);
			}
        } else if (action ==1124){
            // Pops the top sprite before startRoute runs on the current scene, which must be a
            // GameCanvas.
            screen.removeLastSprite();
            ((com.lanmera.GameCanvas)  com.lanmera.GameCanvas2.getInstance().scene).startRoute();
        }else if (action == 1125 ) {
        }else if (action == 1126) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Bạn sẽ được Phục sinh tại chỗ, và được tặng thêm 10 viên Phục Mệnh Đan, 5 viên Hồi Nội Tán. Giá: 5.000Đ");
            // The confirm button of this dialog leads to 1135 and the back button to 0.
            screen.showDialog(
                    new String[] { "Xác nhận", "Trở về" },
                    buffer.toString(), new short[] { 1135, 0 });
        }else if (action == 1127) {
            // Two pops close the dialog and the sprite under it before the shop is pushed, which
            // is how dialogs built by 1102, 1150 and 1151 reach the shop.
            screen.removeLastSprite();
            screen.removeLastSprite();
            ShopMenu shopMenu = new ShopMenu();
            shopMenu.init();
            screen.addSprite(shopMenu);
        }else if(action == 1128&&source instanceof ShopMenu){
            // Shop rows 0 to 6 map to 1136, 1140, 1142, 1144, 1146, 1148 and 1152; any other index
            // does nothing, and null is passed because none of these branches read source.
            switch (source.getIndex()){
                case 0:
                    onAction(1136,null);
                    break;
                case 1:
                    onAction(1140,null);
                    break;
                case 2:
                    onAction(1142,null);
                    break;
                case 3:
                    onAction(1144,null);
                    break;
                case 4:
                    onAction(1146,null);
                    break;
                case 5:
                    onAction(1148,null);
                    break;
                case 6:
                    onAction(1152,null);
                    break;
            }
        }else if(action == 1129){
            byte[] unlockRecord;

            // When record "r" is missing, a one-byte record holding 0 is written and the unlock
            // dialog 1130 shown; a stored first byte of 0 also shows it, while any other value
            // only logs.
            if ((unlockRecord = GameUtil.readRecord("r")) == null) {
                GameUtil.saveRecord("r", new byte[1]);
                System.out.println("add");
                this.onAction(1130, null);
            }else if(unlockRecord[0] == 0){
                this.onAction(1130, null);
            }
            else
                System.out.println("- -,已经点播过了") ;
        }else if(action == 1130){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Mở khóa phiên bản đầy đủ của Na Tra Vô Song để tiếp tục cuộc phiêu lưu cùng Na Tra. Bạn chỉ cần mở khóa một lần duy nhất. Giá: 15.000Đ.");
            // Confirming leads to 1131, which pops this dialog and shows a second one; backing out
            // of either goes to 1011, which returns to the menu scene and drops game state.
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1131, 1011 });
        }else if(action == 1131){
            screen.removeLastSprite();
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Mở khóa bản đầy đủ Na Tra Vô Song để tiếp tục cuộc phiêu lưu cùng Na Tra. Bạn chỉ cần mở khóa một lần duy nhất. Giá: 15.000Đ");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1132, 1011 });
        }else if (action == 1132) {

            // Each send branch passes sendWithWaitDialog a distinct byte tag, 0 here and 1 to 7 in
            // the purchase branches below, along with the screen.
            MyMIDlet.sendWithWaitDialog("8701", "NTO DK", screen,(byte) 0);
        }else if(action == 1133){
            screen.removeLastSprite();
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Tin nhắn gửi đi thất bại!");
            screen.showMessage((short) 7012,
                    buffer.toString());
        }else if(action == 1134){
            // Storing a first byte of 1 makes later 1129 calls only log instead of showing the
            // unlock dialog.
            GameUtil.saveRecord("r", new byte[] { 1 });
            // All sprites are cleared before the message, so only the confirmation is left on
            // screen.
            screen.clearSprites();
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Ban da mua thanh cong ban dung vinh vien game Natra. Chuc ban vui ve!");
            screen.showMessage((short) 7012,
                    buffer.toString());
        }else if(action == 1135){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 1", screen,(byte) 1);
        }else if(action == 1136){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 10 viên Phục Mệnh Đan (Hồi máu tức thì). Giá: 5.000Đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1137, 0 });
        }else if(action == 1137){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 7", screen,(byte) 2);
        }else if(action == 1138){
            // Revives through 1107 first, then adds item 4 five times and item 3 ten times, and
            // refreshes buffs once after both loops.
            this.onAction(1107,null);
            for (int i = 0; i < 5; ++i) {
                ResourceManager.addBuff(4, 0);
            }
            for (int i = 0; i < 10; ++i) {
                ResourceManager.addBuff(3, 0);
            }
            ResourceManager.refreshBuffs();

            // Two pops follow the revive, which already cleared every sprite with clearSprites.
            screen.removeLastSprite();
            screen.removeLastSprite();
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Chọn thành công, bạn đã phục sinh thành công và được tặng 15 \"Phục mệnh đan\", 5 \"Hồi nội tán\". Nhấn phím phải để tiếp tục chơi.");
            screen.showMessage((short) 7012,
                    buffer.toString());
        }else if(action == 1139){
            // Two pops close the top two sprites before the result message is shown.
            screen.removeLastSprite();
            screen.removeLastSprite();
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("mua thành công,Bạn hãy lưu dử liệu ngay để tránh bị mất đồ.");
            screen.showMessage((short) 7012,
                    buffer.toString());
        }else if(action == 1140){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 10 viên Hồi Nội Tán (Phục hồi nội khí tức thì). Giá: 5.000Đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1141, 0 });
        }else if(action == 1141){
            // Sent with tag 3; each purchase pair builds a dialog whose confirm id is the next
            // code, and that code calls sendWithWaitDialog with its own tag.
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 2", screen,(byte) 3);
        }else if(action == 1142){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 5 viên Thiên Cang Bảo Toản để nâng cấp và tăng sức chiến đấu của Hỏa Tiêm Thương. Phò trợ Natra tiêu diệt cường địch. Giá: 5.000đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1143, 0 });
        }else if(action == 1143){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 3", screen,(byte) 4);
        }else if(action == 1144){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 5 viên Địa Sát Bảo Toản để nâng cấp và tăng sức chiến đấu của Hỗn Thiên Lăng. Phò trợ Natra tiêu diệt cường địch.Giá: 5.000đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1145, 0 });
        }else if(action == 1145){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 4", screen,(byte) 5);
        }else if(action == 1146){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 5 viên Nhân Vương Bảo Toản để nâng cấp và tăng sức chiến đấu của Càn Khôn Khuyên. Phò trợ Natra tiêu diệt cường địch.Giá: 5.000đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1147, 0 });
        }else if(action == 1147){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 5", screen,(byte) 6);
        }else if(action == 1148){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thêm 5 viên ngọc Thuần Dương Chu để nâng cấp và tăng sức chiến đấu của Phong Hỏa Luân. Phò trợ Natra tiêu diệt cường địch.Giá: 5.000đ.");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1149, 0 });
        }else if(action == 1149){
            MyMIDlet.sendWithWaitDialog("8501", "NTO MUA 6", screen,(byte) 7);
        }else if(action == 1150){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Khi không có Phục Mệnh Đan bạn không thể hồi máu tức thì. Bạn có muốn vào shop đồ không?");
            // 1150 and 1151 offer the shop through 1127, which pops two sprites before opening it.
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1127, 0 });
        }else if(action == 1151){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Khi không có Hồi Nội Tán bạn không thể phục hồi nội khí tức thì. Bạn có muốn vào shop đồ không?");
            screen.showDialog(
                        new String[] { "Xác nhận", "Trở về" },
                        buffer.toString(), new short[] { 1127, 0 });
        }else if(action == 1152){
            // The Alert replaces the current Displayable through Display.setCurrent, using the
            // MIDlet instance held in MyMIDlet.instance.
            Alert alert=new Alert("Tặng game Free","",null,null);
		    Display.getDisplay(MyMIDlet.instance).setCurrent(alert);
        }else if(action == 1153){
            StringBuffer buffer = new StringBuffer();
            buffer.append(ItemRenderer.title);
            buffer.append(' ');
            buffer.append("Thành công!");
            // Shows a plain message 7012 built from the title, a space and fixed text, like the
            // other result branches.
            screen.showMessage((short) 7012,
                    buffer.toString());
        }
	}

    //生成加成说明文本
    private static String formatBonus(int index, int textId, int value) {
        // Builds text textId, then value * 2 with a percent sign and a newline, then text index +
        // 173 and table48[0][2·index + 1] + upgradeLevels[index] / 5 as a percent; index 2 with
        // value 3 shows 6% and reads table48[0][5].
        StringBuffer buffer;
        buffer = new StringBuffer();
        buffer.append(ResourceManager.getConxText(textId));
        buffer.append(value * 2);
        buffer.append("%\n");
        buffer.append(ResourceManager.getConxText(index + 173));
        // Reads upgradeLevels after 1102 has already added the new points, so the shown total
        // includes this allocation.
        buffer.append(ResourceManager.table48[0][index * 2 + 1] + ResourceManager.upgradeLevels[index] / 5);
        buffer.append("%");
        return buffer.toString();
    }

}
