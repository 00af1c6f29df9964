/*
 * Polls every 50 ms until the menu's animator reports finished, then runs the menu's loadScene on
 * this thread.
 */
package com.lanmera;

final class SceneLoaderThread extends Thread {
    private MenuScreen screen;

    SceneLoaderThread(MenuScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        while (!this.screen.animator.finished) {
            try {
                System.out.println(" - -");
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
        }
        this.screen.loadScene();
    }

}
