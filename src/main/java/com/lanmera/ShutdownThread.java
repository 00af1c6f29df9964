/*
 * Saves the current slot, calls removeLastSprite on the active scene's UI, then clears mapLoading.
 */
package com.lanmera;

import unnamed.SaveManager;

final class ShutdownThread extends Thread {
    public final void run() {
        GameCanvas2.getInstance();
        SaveManager.saveSlot(GameCanvas.saveSlot);
        GameCanvas2.getInstance().scene.ui.removeLastSprite();
        GameCanvas.mapLoading = false;
    }

}
