/**
 * Stand-in for the phone's billing service, which charged the paid offers (level unlocks, points,
 * in-game helpers). It is not rebuilt: every purchase answers unpaid.
 */
public class Billing {

	// Set to true by test code only, to check what a paid purchase does
	static boolean paid;

	// Charges price; true only when it was paid
	static boolean pay(int price) {
		return paid;
	}
}
