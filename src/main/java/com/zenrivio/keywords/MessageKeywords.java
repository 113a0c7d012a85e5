/*
 * Static keyword arrays grouping lowercase words and phrases by message category: bills, bookings,
 * finance, security codes, promotions and shipping. Each array reference is final, but its
 * elements can still be reassigned.
 */
package com.zenrivio.keywords;

public class MessageKeywords {
	
	 public static final String[] billWords = new String[] { "bill", "invoice" , ""};
	 
	 public static final String[] bookingWords = new String[] { "booking"};

	 public static final String[] financeWords = new String[] { "balance", "payment",
			"credit card", "debit card", "salary", "credited", "recharge", "payee", "neft", "fund transfer" };

	 public static final String[] securityWords = new String[] { "password", "verification code", "pin",
			"", "onetime password", "security code", "" };

	 /**
	  * Short tokens such as "off" and "%" sit beside whole words, and singular and plural forms
	  * are listed separately.
	  */
	 public static final String[] promotionWords = new String[] { "sale", "offer", "discount", "hurry",
			"off", "%", "cashback", "offers" ,"discounts" };
	 
	 /**
	  * Stems and inflections appear as separate entries, e.g. "ship" and "shipped".
	  */
	 public static final String[] shippingWords = new String[] { "dispatch", "shipment", "deliver", "ship",
		"shipped" , "tracking" , "track", "purchase","order", "delivery"};

}
