/*
 * Declares an empty public utility class that has no fields or methods.
 */
package com.fenromex.story.mobile.android.util;

public class AlipayUtil {
}
