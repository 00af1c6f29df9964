/*
 * Turns menu events into actions: 1001 and 1002 set the sound-muted flag, and the rest drive a
 * save-slot flow on this.screen's sprite stack. Event 1007 pushes a slot menu with id 9001, and
 * 1004 pushes a two-item choice menu whose items carry events 1005 and 1006. Those two look up the
 * 9001 menu again, either to load through the 1003 path or to clear the chosen slot, and then pop
 * the top sprite.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameCanvas2;
import com.lanmera.MenuScreen;

public final class MessageHandler extends LevelLoader {
    public MessageHandler(GameEngine engine) {
        super(engine);
    }

    public final void onAction(int event, Widget source) {
        if (event == 1001) {
            GameUtil.soundMuted = false;
        } else if (event == 1002) {
            GameUtil.soundMuted = true;
        } else {
            Object selected;
            if (event == 1003) {
                // The slot index is stored before either branch, so it is set even when the slot
                // has no selection.
                GameCanvas.saveSlot = (byte) source.getIndex();
                selected = source.getSelected();
                // With no selection, the menu scene's enterScene gets null instead of a new
                // GameCanvas.
                if (selected == null) {
                    ((MenuScreen) GameCanvas2.getInstance().scene).enterScene((GameCanvas) null);
                    return;
                }

                ((MenuScreen) GameCanvas2.getInstance().scene).enterScene(new GameCanvas());
            } else if (event == 1004) {
                ChoiceMenu menu;
                (menu = new ChoiceMenu((short) 5)).setItemIds(new short[]{1005, 1006});
                menu.setItemLabels(new short[]{175, 191});
                menu.init();
                // Without a screen, the menu is built but never shown.
                if (this.screen != null) {
                    this.screen.addSprite(menu);
                }
            } else if (event == 1005) {
                SaveSlotMenu saveMenu;
                // The sprite with id 9001 must be a SaveSlotMenu or the cast throws; when none is
                // found, only the pop happens.
                if ((saveMenu = (SaveSlotMenu) this.screen.findSpriteById((short) 9001)) != null) {
                    // Reuses the 1003 path with the slot menu as source, so its index and
                    // selection decide what is loaded.
                    this.onAction(1003, saveMenu);
                }

                // Pops the last added sprite, which is the choice menu when 1004 opened it last.
                this.screen.removeLastSprite();
            } else if (event == 1006) {
                SaveSlotMenu saveMenu;
                if ((saveMenu = (SaveSlotMenu) this.screen.findSpriteById((short) 9001)) != null) {
                    SaveManager.clearSlot(saveMenu.getIndex());
                }

                this.screen.removeLastSprite();
            } else if (event == 1007) {
                SaveSlotMenu saveMenu;
                (saveMenu = new SaveSlotMenu(9001)).init();
                this.screen.addSprite(saveMenu);
            } else if (event == -2 || event == 0) {
                // Any other event code has no effect.
                this.screen.removeLastSprite();
            }
        }
    }
}
