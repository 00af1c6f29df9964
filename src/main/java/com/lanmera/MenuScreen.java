/*
 * Drives the main menu through an integer state. State 0 asks whether to turn sound on, state 1
 * slides in the logo and then draws and navigates seven menu rows, and state 12 keeps an options
 * widget open. In state 20, paint shows only the animator and update starts a background resource
 * load; state 5 waits while a game scene loads. Menu choices open widgets on a GameEngine that is
 * created on demand, or start a scene change. enterScene starts the animator and a
 * SceneLoaderThread, which waits for the animator to finish before loadScene builds the new scene
 * and hands it to GameCanvas2.
 */
package com.lanmera;

import javax.microedition.lcdui.Graphics;

import unnamed.GameImage;
import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.HelpScreen;
import unnamed.ItemRenderer;
import unnamed.KeyMapper;
import unnamed.MenuWidget;
import unnamed.ResourceManager;
import unnamed.SaveManager;
import unnamed.SaveSlotMenu;
import unnamed.SnowEffect;
import unnamed.TipDialog;

/**
 * Man hinh menu chinh cua game
 * Hien thi logo, menu text, va xu ly navigation
 */
public final class MenuScreen extends BaseScreen {
    /**
     * Set by enterScene. loadScene treats null as a new game and non-null as a request to load the
     * saved slot, and in that case replaces this reference with the loaded scene.
     */
    private GameCanvas pendingScene = null; // scene bi dang tải
    public int state = 0; // trang thai: 0=load, 1=menu, 5=load scene, 12=submenu v.v.
    private SnowEffect overlay = null; // hieu ung ve de len man hinh
    private static String[] menuItems = { // cac muc menu
            "BẮT ĐẦU",
            "TIẾP TỤC",
            "TRỢ GIÚP",
            "TÙY CHỌN",
            "GAME KHÁC",
            "GIỚI THIỆU",
            "THOÁT" };
    /**
     * Stays in the range 0..6 because keyPressed wraps it at both ends.
     */
    private byte selectedIndex; // muc menu dang chọn
    private int screenWidth; // chieu rong man hinh (sau scale)
    /**
     * Counts frames of the logo slide-in; paint adds one per frame until slideStep * 25 reaches
     * the logo width.
     */
    private byte slideStep; // buoc animation slide logo
    private int menuX; // toa do x cua menu selection
    private int menuY; // toa do y cua menu ban dau

    /**
     * Constructor voi mode
     */
    public MenuScreen(byte mode) {
        GameUtil.defaultFont.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?");
        this.selectedIndex = 0;
        this.screenWidth = GameCanvas2.scaledWidth;
        this.slideStep = 0;
        // Resources are loaded synchronously here, before the sound prompt appears.
        ResourceManager.loadAllResources();
        this.overlay = new SnowEffect();
        String recordString;
        if ((recordString = GameUtil.readString("ry")) != null) {
            Long.parseLong(recordString);
        }
        ResourceManager.loadLogoImages();
        this.animator = new TipDialog();
        this.animator.showTip();
        // State 0 is the sound prompt; onSoftKey turns sound on or off and then moves to state 1.
        this.state = 0;
        this.setMenuPosition();
    }

    /**
     * Constructor default - man hinh menu chinh
     */
    public MenuScreen() {
        GameUtil.defaultFont.stringWidth("\u662f\u5426\u5f00\u542f\u97f3\u4e50?");
        this.selectedIndex = 0;
        this.screenWidth = GameCanvas2.scaledWidth;
        this.slideStep = 0;
        this.overlay = new SnowEffect();
        ResourceManager.loadLogoImages();
        this.animator = new TipDialog();
        this.animator.showTip();
        // This constructor skips the sound prompt and opens the main menu directly, playing the
        // looping track only when sound is not muted.
        this.state = 1;
        this.setMenuPosition();
        // soundMuted being true means sound is off: startSound returns early in that case.
        if (!GameUtil.soundMuted) {
            BaseScreen.playSound(0, true);
        }
    }

    /**
     * Tinh toa do menu tren man hinh
     */
    private void setMenuPosition() {
        // Menu rows start 10 px from the left and 5 px from the top; paint draws the selected row
        // 25 px further right.
        this.menuX = 10;
        this.menuY = 5;
    }

    /**
     * Paint man hinh menu
     * 
     * @param g: graphic context
     */
    public final void paint(Graphics g) {
        // Clears the screen to black on every frame, so nothing from the previous state remains.
        GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
        if (this.state == 0 || this.state == 12) {
            GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
            // Column 2 of linkTable is used as the sprite width, so sprite 183 is centred
            // horizontally. Sprite 184 is placed against the bottom-right corner, and sprite 185
            // against the bottom-left corner, using column 3 as the height.
            GraphicsUtil.drawSprite(g, 183, (GameCanvas2.scaledWidth - ResourceManager.linkTable[183][2]) / 2,
                    GameCanvas2.scaledHeight / 2 - 10);
            GraphicsUtil.drawSprite(g, 184, GameCanvas2.scaledWidth - ResourceManager.linkTable[184][2],
                    GameCanvas2.scaledHeight - ResourceManager.linkTable[184][3]);
            GraphicsUtil.drawSprite(g, 185, 0, GameCanvas2.scaledHeight - ResourceManager.linkTable[185][3]);
            // On device profile 12, the HUD's soft-key types are set from the current state.
            if (MyMIDlet.deviceProfile == 12) {
                if (this.state == 2 || this.state == 12) {
                    this.ui.hud.setTypes((byte) 3, (byte) 2);
                } else if (this.state == 4) {
                    this.ui.hud.setTypes((byte) 3, (byte) 4);
                }
            }
        } else if (this.state == 1) {
            // While the UI still has something open, it is painted in place of the menu and the
            // method returns, so the snow overlay and the animator are skipped for that frame.
            if (this.ui != null && !this.ui.isScreenClear()) {
                this.ui.paint(g, false);
                return;
            } else {
                GraphicsUtil.fillRectChecked(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight, 0);
                // logoImages[0] fills the background from the origin.
                GameImage img = ResourceManager.logoImages[0];
                GraphicsUtil.drawImage(g, img, 0, 0);
                // Example: with a logo 100 px wide, frames with slideStep 0 to 3 draw the logo at
                // screenWidth minus 0, 25, 50 and 75. At slideStep 4, 4 * 25 = 100 reaches the
                // width, and from then on the full menu is drawn.
                if (this.slideStep * 25 >= (img = ResourceManager.logoImages[1]).image.getWidth()) {
                    byte selected = this.selectedIndex;
                    img = ResourceManager.logoImages[1];
                    GraphicsUtil.drawImage(g, img, GameCanvas2.scaledWidth - img.image.getWidth(),
                            GameCanvas2.scaledHeight / 2
                                    - ResourceManager.logoImages[1].image.getHeight() / 2);
                    // logoImages[3] sits 10 px in from the bottom-right corner.
                    img = ResourceManager.logoImages[3];
                    GraphicsUtil.drawImage(g, img, GameCanvas2.scaledWidth - img.image.getWidth() - 10,
                            GameCanvas2.scaledHeight - img.image.getHeight() - 10);
                    // Each of the seven rows sits at menuY + i * (rowHeight + 2); with a 20 px row
                    // image, row 3 is at 5 + 60 + 6 = 71.
                    for (int i = 0; i < 7; i++) {
                        img = ResourceManager.logoImages[2];
                        GraphicsUtil.clipToDisplay(g, 0, 0, GameCanvas2.scaledWidth, GameCanvas2.scaledHeight);
                        // Menu rows slide left 40 px per frame from img.slideX until they reach
                        // menuX. The slideX field is shared by all rows, since they use the same
                        // image.
                        if (img.slideX - 40 > this.menuX) {
                            GraphicsUtil.drawImage(g, img, img.slideX,
                                    this.menuY + i * img.image.getHeight() + i * 2);
                            img.slideX -= 40;
                        } else if (selected == i) {
                            int selectedIndent = 25;
                            GraphicsUtil.drawImage(g, img, this.menuX + selectedIndent,
                                    this.menuY + i * img.image.getHeight() + i * 2);
                            // Vertically, the label is centred in the row: the row top, plus half
                            // the image height, minus half the line height.
                            GraphicsUtil.drawTextLeft(g, menuItems[i],
                                    this.menuX + selectedIndent
                                            + (img.image.getWidth() - GameUtil.stringWidth(menuItems[i])) / 2,
                                    this.menuY + i * img.image.getHeight() + img.image.getHeight() / 2
                                            - GameUtil.lineHeight / 2 + i * 2,
                                    img.image.getWidth(), img.image.getHeight(), 0xff00ff);
                        } else {
                            GraphicsUtil.drawImage(g, img, this.menuX, this.menuY + i * img.image.getHeight() + i * 2);
                            GraphicsUtil.drawTextLeft(g, menuItems[i],
                                    this.menuX
                                            + (img.image.getWidth() - GameUtil.stringWidth(menuItems[i])) / 2,
                                    this.menuY + i * img.image.getHeight() + img.image.getHeight() / 2
                                            - GameUtil.lineHeight / 2 + i * 2,
                                    img.image.getWidth(), img.image.getHeight(), 0xff00ff);
                        }
                    }

                } else {
                    // Until the slide finishes, only the logo moves in from the right edge, 25 px
                    // per frame, and no menu rows are drawn.
                    GameImage logoImg = ResourceManager.logoImages[1];
                    GraphicsUtil.drawImage(g, logoImg,
                            this.screenWidth - this.slideStep * 25,
                            GameCanvas2.scaledHeight / 2 - logoImg.image.getHeight() / 2);
                    this.slideStep++;

                }
            }
        } else if (this.state == 20) {
            if (this.animator.isPending() && this.animator != null) {

                this.animator.paint(g);
                TipDialog.advanceProgress();
            }
        }
        // The snow overlay is drawn over every state's content, except on frames where the open UI
        // returned early.
        if (overlay != null) {
            overlay.paint(g);
        }
        // When pending, the animator is drawn last so it stays on top of the menu and the overlay.
        if (this.animator.isPending() && this.animator != null) {

            this.animator.paint(g);
            TipDialog.advanceProgress();
            return;
        }

    }

    public final void update() {
        // Each update call while state is 20 starts a LoadMenuThread; that thread sets state to 1
        // once loadAllResources returns.
        if (this.state == 20) {
            LoadMenuThread loadThread;
            (loadThread = new LoadMenuThread(this)).start();
        }
    }

    protected final void keyPressed(int keyCode) {
        // In the sound prompt and in the options state, soft keys are handled before the UI sees
        // the key, and action code 18 counts as soft key 0.
        if (this.state == 0 || this.state == 12) {
            byte softKeyIndex;
            if ((softKeyIndex = KeyMapper.getSoftKeyIndex(keyCode)) != -1) {
                onSoftKey(softKeyIndex);
                return;
            }
            byte actionCode;
            if ((actionCode = KeyMapper.getKeyAction(keyCode)) == 18) {
                onSoftKey((byte) 0);
                return;
            }
        }
        // Otherwise an open UI gets the key first, and if it consumes the key, menu navigation is
        // skipped.
        if (this.ui != null && !this.ui.isScreenClear() && this.ui.handleKey(keyCode)) {
            return;
        }
        if (this.state == 1) {
            byte softKeyIndex;
            if ((softKeyIndex = KeyMapper.getSoftKeyIndex(keyCode)) != -1) {
                onSoftKey(softKeyIndex);
                return;
            }
            byte actionCode;
            // Action 13 moves up and action 17 moves down, each wrapping around: up from row 0
            // goes to row 6, and down from row 6 goes to row 0. Action 18 runs the selected item.
            if ((actionCode = KeyMapper.getKeyAction(keyCode)) == 13) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = (byte) (menuItems.length - 1);
                    return;
                }
            } else if (actionCode == 17) {
                this.selectedIndex++;
                if (this.selectedIndex > menuItems.length - 1) {
                    this.selectedIndex = 0;
                    return;
                }
            } else if (actionCode == 18) {
                this.executeMenuItem();
            }
        }
    }

    public final void onSoftKey(byte softKeyIndex) {
        // Soft key 0 turns sound on and starts track 0 looping; soft key 1 stops all sounds and
        // mutes; other soft keys do nothing. From state 0, either choice resets the animator and
        // opens the menu. From state 12, both choices fall through to set state 1 and call
        // ui.removeLastSprite.
        if (this.state == 0 || this.state == 12) {
            if (softKeyIndex == 0) {
                // soundMuted must be cleared before playSound, because startSound returns at once
                // while it is true.
                GameUtil.soundMuted = false;
                if (this.state == 0) {
                    BaseScreen.playSound(0, true);
                    this.animator.reset();
                    this.state = 1;
                    return;
                }
                BaseScreen.playSound(0, true);
            } else {
                if (softKeyIndex != 1) {
                    return;
                }
                BaseScreen.stopAllSounds();
                GameUtil.soundMuted = true;
                if (this.state == 0) {
                    this.animator.reset();
                    this.state = 1;
                    return;
                }
            }
            this.state = 1;
            this.ui.removeLastSprite();
        }
    }

    protected final void keyReleased(int keyCode) {
    }

    public final void onKeyRepeat(int keyCode) {
    }

    private void executeMenuItem() {
        // Each branch that opens a widget first creates the UI on demand with createUi(true),
        // because ui starts out null.
        switch (this.selectedIndex) {
            case 0: {
                if (this.ui == null) {
                    this.createUi(true);
                }
                SaveSlotMenu menu;
                menu = new SaveSlotMenu(9007);
                menu.init();
                break;
            }
            case 1: {
                if (this.ui == null) {
                    this.createUi(true);
                }
                SaveSlotMenu menu;
                menu = new SaveSlotMenu(9001);
                menu.init();
                this.ui.addSprite(menu);
                break;
            }
            case 2: {
                if (this.ui == null) {
                    this.createUi(true);
                }
                System.out.println("Help");
                HelpScreen scene;
                scene = new HelpScreen((short) 9004);
                scene.init();
                this.ui.addSprite(scene);
                break;
            }
            case 3: {
                if (this.ui == null) {
                    this.createUi(true);
                }
                MenuWidget options;
                options = new MenuWidget((short) 7101);
                // The options widget is added straight to the widgets. State 12 routes soft keys
                // to close it.
                this.ui.widgets.addElement(options);
                this.state = 12;
                break;
            }
            case 4: {
                // Opens the fixed web address and then ends the MIDlet; if either call throws, the
                // method returns and the menu stays open.
                try {
                    MyMIDlet.instance.openUrl("http://m.gameportal.example");
                    MyMIDlet.instance.notifyDestroyed();
                } catch (Exception e) {
                    return;
                }
                break;
            }
            case 5: {
                if (this.ui == null) {
                    this.createUi(true);
                }
                StringBuffer about;
                (about = new StringBuffer()).append(ItemRenderer.title);
                about.append(' ');
                about.append("GAME:  Na Tra Vô Song");
                about.append('\n');
                about.append("Phiên bản:  1.0");
                about.append('\n');
                about.append("Bản quyền:  NORTHWIND STUDIO");
                about.append('\n');
                about.append("Phân phối độc quyền:  BLUEPEAK MEDIA");
                about.append('\n');
                about.append("Website:  www.bluepeak.example");
                about.append('\n');
                about.append("Hotline:  0000 000 000");
                this.ui.showMessage((short) 7012, about.toString());
                break;
            }
            case 6:
                MyMIDlet.exitApp();
                break;
        }
    }

    public final void enterScene(GameCanvas scene) {
        System.out.println("com to ");
        // A pending animator means a load is already under way, so repeat calls are ignored.
        if (this.animator.isPending()) {
            return;
        }
        System.out.println("!!");
        // The animator is started before the loader thread runs, because SceneLoaderThread polls
        // animator.finished before calling loadScene.
        SceneLoaderThread loader = new SceneLoaderThread(this);
        this.animator.start();
        this.pendingScene = scene;
        this.ui.removeLastSprite();
        // Only from state 1 does the screen move to state 5 and start the loader; in any other
        // state, the animator runs and the scene is stored, but no load begins.
        if (this.state == 1) {
            this.state = 5;
            loader.start();
        }
    }

    /**
     * Runs on the SceneLoaderThread. Both branches reset the session and clear the image cache
     * before building the scene. A new game loads the route assets for 63 and opens home 63. A
     * continued game is rebuilt by SaveManager from GameCanvas.saveSlot, so the scene passed to
     * enterScene only chooses which branch runs.
     */
    public final void loadScene() {
        BaseScreen.stopAllSounds();
        ResourceManager.loadSceneResources("j", false);
        if (pendingScene == null) {
            pendingScene = new GameCanvas();
            GameCanvas.resetSession();
            ResourceManager.clearImageCache();
            pendingScene.createUi(false);
            pendingScene.ui.hud.flush();
            GameCanvas.loadRouteAssets(63);

            pendingScene.openHome(63);
        } else {
            GameCanvas.resetSession();
            ResourceManager.clearImageCache();
            pendingScene = SaveManager.loadSlot(null, GameCanvas.saveSlot);
            pendingScene.createUi(false);
            pendingScene.ui.hud.flush();
        }
        // The built scene replaces this menu as the canvas's active scene.
        GameCanvas2.getInstance().setScene(pendingScene);
    }
}
