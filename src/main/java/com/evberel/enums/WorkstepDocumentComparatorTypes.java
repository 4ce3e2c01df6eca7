package com.evberel.enums;

/**
 * Sort orders of the document list. The name is kept in the comparator type preference.
 */
public enum WorkstepDocumentComparatorTypes
{
	/**
	 * Names are stored in preferences; renaming one invalidates stored sort orders.
	 */
	NAME_ASCENDING,
	NAME_DESCENDING,
	CREATIONDATE_ASCENDING,
	CREATIONDATE_DESCENDING,
	EXPIRATIONDATE_ASCENDING,
	EXPIRATIONDATE_DESCENDING
}
