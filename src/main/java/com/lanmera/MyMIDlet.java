package com.lanmera;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.GameUtil;
import unnamed.ItemRenderer;
import unnamed.ResourceManager;
import unnamed.SmsSender;

/**
 * MIDlet chinh - diem vao cua ung dung
 * Quan ly vong doi ung dung: start, pause, resume, destroy
 */
public class MyMIDlet extends MIDlet {
	/**
	 * Cached once in the static block and used only to query total memory.
	 */
	private static Runtime runtime;
	private static boolean initialized; // da khoi dong chua

	public static MyMIDlet instance; // instance hien tai

	public static boolean paused;

	public static byte modeCode;
	/**
	 * Any value other than 1 lets openUrl hand the URL to platformRequest; the static block sets
	 * it to 2.
	 */
	public static byte deviceProfile; // 1 = khong mo URL bang platformRequest

	/**
	 * Truy van tong bo nho
	 */
	private static void queryTotalMemory() {
		runtime.totalMemory();
	}
	static {
		// The memory query result is discarded; only the call is made.
		runtime = Runtime.getRuntime();
		queryTotalMemory();
		initialized = false;
		MyMIDlet.instance = null;
		paused = false;
		modeCode = 1;
		deviceProfile = 2;
	}

	/**
	 * Constructor - khoi tao Display
	 */
	public MyMIDlet() {
		// The display is stored before startApp runs, so screens can use GameUtil.display from
		// their first frame.
		GameUtil.display = Display.getDisplay(this);
	}

	/**
	 * Mo URL bang platform request
	 */
	public final boolean openUrl(String url) {
		// Returns false only when state is 1. In every other case it returns true, even if
		// platformRequest throws, because the exception is swallowed.
		boolean requested = true;
		try {
			if (deviceProfile == (byte) 1)
				requested = false;
			if (deviceProfile != (byte) 1)
				platformRequest(url);
		} catch (Exception e) {
		}
		return requested;
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Tam dung ung dung - dat co tam dung
	 */
	protected void pauseApp() {
		// This sets the canvas flag, not MyMIDlet.paused. Resuming does not clear it here.
		GameCanvas2.paused = true;
	}

	/**
	 * Thoat ung dung - kill MIDlet
	 */
	public static void exitApp() {
		// Requires startApp to have run once, since instance stays null until then.
		MyMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Khoi dong ung dung lan dau
	 * Tai resources, hien thi intro screen
	 */
	protected void startApp() {
		// The guard makes a resume after pauseApp keep the current scene instead of reloading
		// resources and restarting the intro.
		if (!initialized) {
			initialized = true;
			instance = this;

			// tai du lieu can thiet
			ResourceManager.loadCharacterData();
			// Character data and UI images load before the canvas is created, so the intro scene
			// can draw on its first paint.
			ResourceManager.loadUiImages();

			GameCanvas2 canvas = GameCanvas2.getInstance();
			IntroScreen introScene = new IntroScreen();

			canvas.setScene(introScene);
			// The scene is set before the canvas is shown, so the first paint already has a scene.
			Display.getDisplay(this).setCurrent(canvas);

			// ve man hinh
			canvas.repaint();
			System.gc();
		}
	}

	/**
	 * Gui tin nhan voi hien thi dialog cho
	 * 
	 * @param phone         so dien thoai gui toi
	 * @param message       noi dung tin nhan
	 * @param ui            game engine
	 * @param successAction callback action khi thanh cong
	 */
	public static void sendWithWaitDialog(String phone, String message, GameEngine ui, byte successAction) {
		StringBuffer alertMsg;
		(alertMsg = new StringBuffer()).append(ItemRenderer.title);
		alertMsg.append(' ');
		alertMsg.append("Tin nhắn đang được gửi đi,xin chờ trong giây lát…");
		// The wait dialog is shown before SmsSender is created, so it is visible while the send
		// runs.
		ui.showMessage((short) 7013, alertMsg.toString());
		new SmsSender(phone, message, ui, successAction);
	}
}
