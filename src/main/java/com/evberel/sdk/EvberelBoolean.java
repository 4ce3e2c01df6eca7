package com.evberel.sdk;

/**
 * An enum to specify yes/no/default values, allowing tri-state options.
 */
public enum EvberelBoolean
{
	/**
	 * Default means neither True nor False was chosen.
	 */
	Default, True, False
}
