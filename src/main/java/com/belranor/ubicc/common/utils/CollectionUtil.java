/*
 * Declares a utility class that has no members.
 */
package com.belranor.ubicc.common.utils;

public class CollectionUtil {

}
