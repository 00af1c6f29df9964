package com.lanmera;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GameEngine;
import unnamed.GameUtil;
import unnamed.ItemRenderer;
import unnamed.ResourceManager;
import unnamed.SoundPlayer;
import unnamed.TipDialog;
import unnamed.Widget;
import unnamed.UnitSprite;

/**
 * Base cho tất cả game screens.
 * Chứa logic sound, message display, UI management.
 */
public class BaseScreen {
    public Vector children = new Vector(); // children
    public GameEngine ui = null; // game engine/UI manager
    public TipDialog animator = null; // Loading animation
    public static ItemRenderer currentMessage = null; // tin nhan hien tai
    public static long messageTime = 0L; // timestamp khi showMessage()
    /**
     * One player per sound id, reused for later plays of the same id.
     */
    private static Vector sounds = new Vector(); // quan ly tat ca sounds

    public final void createUi(boolean mode) {
        ui = new GameEngine(null, mode, this);
    }

    public final void flushUi() {
        // Resets every widget and flushes the HUD. It does nothing when the UI is null or has no
        // widgets.
        if (ui != null && ui.widgets.size() > 0) {
            for (int i = 0; i < ui.widgets.size(); i++) {
                ((Widget) ui.widgets.elementAt(i)).reset();
            }
            ui.hud.flush();
        }
    }

    public void paint(Graphics g) {
        if (ui != null) {
            ui.paint(g, true);
        }
    }

    public void paintOverlay(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
    }

    public void onSpriteEvent(UnitSprite sprite) {
    }

    public void onSpriteTouched(UnitSprite sprite) {
    }

    public static void playSound(int id, boolean loop) {
        if (loop) {
            // A repeat of -1 loops forever; otherwise the sound plays once.
            startSound(id, -1);
        } else {
            startSound(id, 1);
        }
    }

    /**
     * Phát sound.
     * 
     * @param id     id của sound cần phát
     * @param repeat số lần lặp lại. -1 = vô hạn
     */
    public static void startSound(int id, int repeat) {
        // While soundMuted is true nothing plays and no player is created.
        if (GameUtil.soundMuted) {
            return;
        }
        for (int i = 0; i < sounds.size(); i++) {
            SoundPlayer soundPlayer = (SoundPlayer) sounds.elementAt(i);
            // repeatCount holds the sound id, not a count. A known id is restarted only if it is
            // not already playing.
            if (soundPlayer.repeatCount == id) {
                if (!soundPlayer.playing) {
                    soundPlayer.restart();
                }
                return;
            }
        }
        SoundPlayer soundPlayer = new SoundPlayer();
        InputStream stream = ResourceManager.musicStreams[id];
        soundPlayer.repeatCount = id;
        // Ids 6 to 13 are WAV; all other ids are MIDI.
        if (id == 6 || id == 7 || id == 8 || id == 9 || id == 10 || id == 11 || id == 12 || id == 13) {
            soundPlayer.open(stream, "audio/x-wav", repeat);
        } else {
            soundPlayer.open(stream, "audio/midi", repeat);
        }
        soundPlayer.play();
        // Added only after play is called, so a failed open or play leaves no entry.
        sounds.addElement(soundPlayer);
    }

    public static void stopAllSounds() {
        // Stops every player regardless of the mute flag. The players stay in the list for reuse.
        for (int i = 0; i < sounds.size(); i++) {
            SoundPlayer soundPlayer;
            (soundPlayer = (SoundPlayer) sounds.elementAt(i)).stop();
        }
    }

    public static void stopSound(int id) {
        // Returns early when muted, since nothing was started.
        if (GameUtil.soundMuted) {
            return;
        }
        System.out.println("close");
        for (int i = 0; i < sounds.size(); i++) {
            SoundPlayer soundPlayer;
            if ((soundPlayer = (SoundPlayer) sounds.elementAt(i)).repeatCount == id) {
                soundPlayer.stop();
                return;
            }
        }
    }

    /**
     * Hien thi tin nhan
     * 
     * @param message  noi dung
     * @param autoFade khong duoc dung
     */
    public static void showMessage(String message, boolean autoFade) {
        ItemRenderer itemRenderer;
        (itemRenderer = new ItemRenderer()).style = 6;
        itemRenderer.visibleCount = 1;
        itemRenderer.pageCount = 1;
        // Drawn with 10 px margins at y 50. autoFade has no effect.
        itemRenderer.setText(message, (byte) 3, 10, 50, GameCanvas2.scaledWidth - 20, -1);
        // The frame time is recorded so later code can time how long the message stays up.
        messageTime = GameCanvas2.lastFrameTime;
        currentMessage = itemRenderer;
    }

    public static void showMessageDefault(String message) {
        showMessage(message, true);
    }

    public void onKeyRepeat(int keyCode) {
    }

    public void update() {
    }

    public boolean isActive() {
        return true;
    }

    public void onSoftKey(byte position) {
    }
}
