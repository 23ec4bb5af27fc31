/*
 * Declares MergedMediaCursor, which has no members of its own.
 */
package com.belnonia.hyperion;

public class MergedMediaCursor {
}
