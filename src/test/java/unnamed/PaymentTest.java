package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.npc.lib.SMSLib;

/**
 * The script's `payment` through PaymentHelper to the SMS stand-in, which answers unpaid unless
 * the test itself calls SMSLib.answer. The saved counters live in the JVM's shared record
 * stores, so each test puts them back.
 */
public class PaymentTest {
	/** Item 4 marks the paid branch, item 5 the unpaid one. */
	private static final String PAY = "payment 1 250 7;if pay;item 4 1;end;if !pay;item 5 1;end;";

	@Test
	public void thePaidBranchRunsAndTheCountersGrowOnlyAfterAPaidAnswer() throws Exception {
		Phone phone = Phone.start();
		phone.newGame();
		int limit = Utils.loadInt("limit"), verify = Utils.loadInt("verify");
		try {
			SMSLib.answer(1);
			phone.run(PAY);
			assertEquals(1, Assets.getItem(4).count);
			assertEquals(limit + 200, Utils.loadInt("limit")); // 250 rounded to the unit of 100
			assertEquals(verify + 200, Utils.loadInt("verify"));
			phone.run(PAY); // the stand-in's own answer
			// Unchanged: the paid branch did not run a second time.
			assertEquals(1, Assets.getItem(4).count);
			assertEquals(1, Assets.getItem(5).count);
			assertEquals(limit + 200, Utils.loadInt("limit"));
			assertEquals(verify + 200, Utils.loadInt("verify"));
		} finally {
			Utils.saveInt("limit", limit);
			Utils.saveInt("verify", verify);
			phone.close();
		}
	}

	@Test
	public void prepayRoundsDownToThePaymentUnitButNotBelowOne() throws Exception {
		Phone phone = Phone.start();
		phone.newGame();
		phone.run("prepay 250;");
		assertEquals(200, SMSLib.preparedAmount);
		phone.run("prepay 50;");
		assertEquals(100, SMSLib.preparedAmount);
		phone.close();
	}

	/** A saved limit counter at cfg.bin's limit (1000) counts as paid, without the library. */
	@Test
	public void aReachedLimitCountsAsPaidAndAddsNothingToIt() throws Exception {
		// Sets up the emulator first so saveInt writes the in-memory stores the game will read.
		Phone.host();
		int limit = Utils.loadInt("limit"), verify = Utils.loadInt("verify");
		// Saved before the game starts, so the launch sees the reached limit.
		Utils.saveInt("limit", 1000);
		Phone phone = Phone.start();
		try {
			ScriptEngine engine = phone.newGame();
			assertTrue(engine.limitReached());
			phone.run(PAY);
			assertEquals(1, Assets.getItem(4).count);
			assertEquals(0, Assets.getItem(5).count);
			// Still 1000: a payment counted as paid through the limit adds nothing.
			assertEquals(1000, Utils.loadInt("limit"));
		} finally {
			Utils.saveInt("limit", limit);
			Utils.saveInt("verify", verify);
			phone.close();
		}
	}
}
