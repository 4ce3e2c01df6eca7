/*
 * Lists the application variants as plain enum constants, ending with unknown.
 */
package com.evberel.enums;

@SuppressWarnings({"unused"})
public enum AppType {
    // Declaration order fixes each constant's ordinal().
    SIGNificant4Android,
    SIGNificant4AndroidAndEnroll,
    Enroll,
    SIGNificantSignOnPhone4Android,
    SIGNificant4AndroidStandalone,
    SIGNificantSignAnyWhere4Android,
    SIGNificant4AndroidAndSignOnPhone,
    unknown;
}
