package com.evberel.signonphone;

/**
 * This interface ensures that implementing types provide a method to get their own value.
 *
 *
 */
public interface ISOPType {

    /**
     * This returns their corresponding ID, regardless its type
     * @return corresponding ID
     */
    int getValue();
}
