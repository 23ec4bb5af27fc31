/*
 * Two orderings: alphabetical, or by timestamp.
 */
package com.belnonia.hyperion;

public enum SortOrder
{
	ALPHABETICAL,
	TIMESTAMP
}
