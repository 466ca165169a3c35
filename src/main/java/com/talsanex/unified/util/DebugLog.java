/*
 * Offers debug, error and info logging calls whose bodies are empty, so each call discards its tag
 * and message.
 */
package com.talsanex.unified.util;

public class DebugLog {

	public DebugLog() {
	}
	
	public static void d(String tag, String msg){
	}
	
	public static void e(String tag, String msg){
	}
	
	public static void i(String tag, String msg){
	}
}
