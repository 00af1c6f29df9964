/*
 * Calls the static GameCanvas.leaveMap on a separate background thread.
 */
package com.lanmera;

final class PrepareThread extends Thread {
    private GameCanvas screen;

    PrepareThread(GameCanvas screen) {
        this.screen = screen;
    }

    public final void run() {
        GameCanvas.leaveMap();
    }
}
