package com.facebook.android;

/*
 * Stand-in for the Facebook Android SDK's FacebookError (see Facebook): a failed sign-in, with its message.
 */

public class FacebookError extends Throwable{
	/**
	 * The SDK's FacebookError is an unchecked RuntimeException; this one extends Throwable, so it
	 * is checked.
	 */
	public FacebookError(String message){
		super(message);
	}
}
