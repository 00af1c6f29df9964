/*
 * Runs the given game canvas's loadScene on a separate thread.
 */
package com.lanmera;

final class InitThread extends Thread {
    private GameCanvas screen;

    InitThread(GameCanvas screen) {
        this.screen = screen;
    }

    public final void run() {
        this.screen.loadScene();
    }
}
