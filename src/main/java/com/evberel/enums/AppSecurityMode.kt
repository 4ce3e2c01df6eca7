/*
 * Maps stored integer codes to modes; fromInt throws NoSuchElementException on unknown codes.
 */
package com.evberel.enums

enum class AppSecurityMode(val value: Int)
{
    None(0),
    SecuringThumbnail(1),
    SecuringScreenshot(2);

    companion object
    {
        fun fromInt(value: Int) = AppSecurityMode.values().first { it.value == value }
    }
}
