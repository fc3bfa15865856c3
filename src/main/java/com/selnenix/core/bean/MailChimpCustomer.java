/*
 * Holds a customer's email, first name and last name in final fields set once by a constructor; no
 * getters are shown.
 */
package com.selnenix.core.bean;

public class MailChimpCustomer {
	private final String EMAIL;
	private final String FNAME;
	private final String LNAME;

	@SuppressWarnings("unused")
	private MailChimpCustomer() {
		this(null, null, null);
	}

	public MailChimpCustomer(String email, String fname, String lname) {
		this.EMAIL = email;
		this.FNAME = fname;
		this.LNAME = lname;
	}

}
