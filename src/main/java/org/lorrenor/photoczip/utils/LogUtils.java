/*
 * A debug logging hook whose only method ignores its tag and message, so calls to it have no
 * effect.
 */
package org.lorrenor.photoczip.utils;

public class LogUtils {
    public static void debug(String tag, String message){
    }
}
