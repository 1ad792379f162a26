/*
 * Declares a utility class with no members.
 */
package me.narr8.utils;

public class ContentUtils {
}
