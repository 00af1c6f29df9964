/*
 * Loads every resource in the background, then switches the menu screen to state 1.
 */
package com.lanmera;

import unnamed.ResourceManager;

final class LoadMenuThread extends Thread {
    private MenuScreen menuScreen;

    LoadMenuThread(MenuScreen menuScreen) {
        this.menuScreen = menuScreen;
    }

    public final void run() {
        ResourceManager.loadAllResources();
        this.menuScreen.state = 1;
    }
}
