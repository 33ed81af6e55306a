/*
 * Wraps SMSLib for in-game payments. init passes it one of three argument lists, chosen by
 * GameData flags, and pay starts a payment. While SMSLib reports a payment in progress, updatePay
 * and paintPay hand it input and drawing and return true. When the payment ends, the next
 * updatePay reads the result code once and calls the registered ScriptEngine's saveCounters(true),
 * after which isPayDone accepts codes 1 and 3.
 */
package unnamed;

import com.npc.lib.SMSLib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class PaymentHelper {
	private static boolean payPending = false;
	private static int payCode = 0;
	public static boolean autoRenew = false;
	public static int paidAmount = 0;
	private static ScriptEngine paymentListener = null;

	public static void init(MIDlet midlet) {
		if (GameData.soundEnabled) {
			String UniName = String.valueOf(GameData.startMap);
			SMSLib.init(midlet, new String[] { UniName }, Config.screenWidth, Config.screenHeight, Config.fontWidth, Config.fontHeight, Config.deviceType);
			return;
		}
		if (GameData.vibrateEnabled) {
			SMSLib.init(midlet, new String[] { String.valueOf(GameData.screenWidthHint), String.valueOf(GameData.screenHeightHint), String.valueOf(GameData.fontSize), String.valueOf(60000) }, Config.screenWidth, Config.screenHeight, Config.fontWidth,
					Config.fontHeight, Config.deviceType);
			return;
		}
		// Three fixed strings are followed by four per header entry; with headerByte 2 the array
		// holds 11, and the entries fill indices 3–6 and 7–10.
		String[] args = new String[3 + GameData.headerByte * 4];
		args[0] = GameData.gameUrl;
		args[1] = String.valueOf(GameData.headerByte);

		args[2] = GameData.gameVersion;
		for (int i = 0; i < GameData.headerByte; ++i) {
			args[3 + (i << 2)] = GameData.dialogKeys[i];
			args[4 + (i << 2)] = GameData.dialogValues[i];
			args[5 + (i << 2)] = String.valueOf(GameData.dialogIds[i]);
			args[6 + (i << 2)] = GameData.dialogFlags[i] ? "1" : "0";
		}
		SMSLib.init(midlet, args, Config.screenWidth, Config.screenHeight, Config.fontWidth, Config.fontHeight, Config.deviceType);
	}

	public static void setListener(ScriptEngine listener) {
		paymentListener = listener;
	}

	public static boolean isPayDone() {
		if (payCode == 1 || payCode == 3) {
			return true;
		}
		return false;
	}

	public static void startPrePay(int amount, int code, boolean useFee) {
		int hour;
		// Rounds down to a multiple of GameData.indexCount, but never below one: with indexCount
		// 100, 250 becomes 200 and 50 becomes 100.
		if ((hour = amount / GameData.indexCount) <= 0) {
			hour = 1;
		}
		amount = hour * GameData.indexCount;
		SMSLib.prePay(amount, 0, false);
	}

	public static boolean updatePay() {
		// Returning true tells the caller to skip its own update while the library owns the keys.
		if (SMSLib.inPay()) {
			byte key;
			SMSLib.input((key = Input.getKeyCode()));
			SMSLib.update();
			Input.clear();
			return true;
		}
		// Collects the result only once per pay call, so setListener must have been called before
		// this point.
		if (payPending) {
			payPending = false;
			payCode = SMSLib.paycode();
			paymentListener.saveCounters(true);
		}
		return false;
	}

	public static boolean paintPay(Graphics graphics) {
		if (SMSLib.inPay()) {
			SMSLib.paint(graphics);
			return true;
		}
		return false;
	}

	public static void pay(boolean autoRenew, int amount, int code, boolean useFee) {
		payPending = true;
		PaymentHelper.autoRenew = autoRenew;
		int hour;
		if ((hour = amount / GameData.indexCount) <= 0) {
			hour = 1;
		}
		amount = hour * GameData.indexCount;
		paidAmount = amount;
		SMSLib.prePay(amount, code, false);
		SMSLib.pay();
	}

	public static String getPayHint() {
		return "";
	}

	public static void markPaid(boolean success) {
		payCode = 1;
	}
}
