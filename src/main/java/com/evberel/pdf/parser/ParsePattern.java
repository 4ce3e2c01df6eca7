/*
 * Holder for one search: start text, optional end text, whole-word flag.
 */
package com.evberel.pdf.parser;

public class ParsePattern
{
    public boolean mSearchEntireWordOnly;
    public String mStartPattern;
    public String mEndPattern;
}
