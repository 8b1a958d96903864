package com.facebook.android;

/*
 * Stand-in for the Facebook Android SDK's DialogError (see Facebook): a failed sign-in, with its message.
 */

public class DialogError extends Throwable{
	/**
	 * Only a message here; the SDK's constructor also takes an error code and the failing URL.
	 */
	public DialogError(String message){
		super(message);
	}
}
