package com.landelor;

/**
 * No account is signed in, or its token can not be had.
 */
public class AccountException extends Exception {
	public AccountException(String message) {
		super(message);
	}
}
