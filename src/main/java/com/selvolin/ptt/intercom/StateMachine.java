/*
 * Holds process-wide intercom state in static fields: the current State, which starts at IDLE, and
 * the sender and receiver addresses, both null until set. The setters overwrite without checks.
 */
package com.selvolin.ptt.intercom;

public class StateMachine {
	
	public static enum State { IDLE, SENDING, RECEIVING, BROADCASTING };
	private static State mCurrentState = State.IDLE;

	private static String senderAddr = null;
	private static String receiverAddr = null;

	public static State getState() {
		return mCurrentState;
	}

	public static void setState(State state) {
		mCurrentState = state;
	}

	public static void setSenderAddr(String addr) {
		senderAddr = addr;
	}
	
	public static String getSenderAddr() {
		return senderAddr;
	}
	
	public static void setReceiverAddr(String addr) {
		receiverAddr = addr;
	}

	public static String getReceiverAddr() {
		return receiverAddr;
	}
}
