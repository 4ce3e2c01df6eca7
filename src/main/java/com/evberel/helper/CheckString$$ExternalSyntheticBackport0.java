/*
 * Declares an empty final class in the helper package, with no fields or methods.
 */
package com.evberel.helper;

public final class CheckString$$ExternalSyntheticBackport0 {}
