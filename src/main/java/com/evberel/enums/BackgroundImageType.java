package com.evberel.enums;

/**
 * What the document view shows. The name is kept in the saved state and in the preserved
 * document preference, so names must stay.
 */
public enum BackgroundImageType
{
	/**
	 * Renaming a constant loses saved states and preferences written under the old name.
	 */
	Idle,
	Document,
	Help
}
