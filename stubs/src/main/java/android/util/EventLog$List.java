/*
 * Stand-in for android.util.EventLog$List, a type of HTC's Android build that the in-tree
 * com.htc.quickselection.QuickSelectionWindow names in a signature (the stock platform has none). No pen
 * device is present: the type only lets that class compile.
 */
package android.util;

public class EventLog$List
{
}
