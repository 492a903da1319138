package com.obvera.cxtx.pay;

/**
 * Stand-in for the online payment service that the order confirm screen (OrderConfirmActivity)
 * pays an order through. The payment service itself is not rebuilt: every payment answers unpaid.
 * Only a test's own call to {@link #setPaid(boolean)} may make it answer paid.
 */
public class PayService {

	private static boolean sPaid = false;

	/**
	 * Pays the order {@code orderId} of {@code totalPrice} yuan for the goods {@code subject}
	 * ({@code body} describes them). Blocks like a payment does; call it off the main thread.
	 *
	 * @return true when the order was paid
	 */
	public static boolean pay(String orderId, String subject, String body, double totalPrice) {
		return sPaid;
	}

	/** For tests only: what {@link #pay} answers from now on. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}
}
