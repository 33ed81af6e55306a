package com.npc.lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS payment library, a billing service that is not available here. It shows
 * no payment screen and every payment ends unpaid; only a test's own call to {@link #answer}
 * can make the next payment end with another result.
 */
public final class SMSLib {
	private static int nextCode = 0;
	private static int lastCode = 0;
	/** For tests only: the amount of the last prePay call. */
	public static int preparedAmount = 0;

	public static void init(MIDlet midlet, String[] args, int width, int height, int fontWidth, int fontHeight, int deviceType) {
	}

	public static void prePay(int amount, int code, boolean useFee) {
		preparedAmount = amount;
	}

	/** Ends the payment at once with the prepared answer, unpaid unless a test said otherwise. */
	public static void pay() {
		lastCode = nextCode;
		nextCode = 0;
	}

	public static boolean inPay() {
		return false;
	}

	public static void input(byte key) {
	}

	public static void update() {
	}

	public static void paint(Graphics g) {
	}

	public static int paycode() {
		return lastCode;
	}

	/** For tests only: the result code that the next payment ends with (1 or 3 mean paid). */
	public static void answer(int code) {
		nextCode = code;
	}
}
