package com.evberel.helper;

/**
 * Values mix code strings (prefix "ERR" or "ERR_ACCESSORY_") and plain sentences. Sections group
 * by origin, not by code number, so ERR0002 sits under server errors after ERR0003 to ERR0007.
 */
public class SignOnPhoneErrors
{
    //-------------------------
    //----- Token-Errors ------
    //-------------------------
    /**
     * The token has an invalid length
     */
    public final static String ERROR_TOKEN_INVALID_LENGTH                = "ERR0003";
    /**
     * The token has no description 
     */
    public final static String ERROR_TOKEN_TASK_HAS_NO_DESCRIPTION       = "ERR0004";
    /**
     * The token was already processed. Stop trying to process it 
     */
    public final static String ERROR_TASK_ALREADY_PROCESSED             = "ERR0005";
    /**
     * The task has the wrong type. We don't know this one.
     */
    public final static String ERROR_TOKEN_WRONG_TASK_TYPE              = "ERR0006";
    
    /**
     * The token has been modified and cannot be loaded
     */
    public final static String ERROR_TOKEN_WAS_MODIFIED                 = "ERR0007";
    
    //-----------------------------------
    //----- Server Communication-Errors ------
    //-----------------------------------
    
    /**
     * The requested TaskID does not exist on the web-server
     */
    public final static String ERROR_NO_TASK_FOUND  = "ERR0002";
    
    /**
     * The token does not exist anymore
     */
    public final static String ERROR_TOKEN_DOES_NOT_EXIST_ANYMORE                              = "Token does not exist anymore";
    
    //-----------------------------------
    //----- SignWithLink-Errors ------
    //-----------------------------------
    /**
     * The link is invalid
     */
    public final static String ERROR_INVALID_LINK            = "Invalid link error";
    /**
     * The finger is not allowed to sign
     */
    public final static String ERROR_FINGER_IS_NOT_ALLOWED_TO_SIGN                       = "Finger is not allowed to sign";
    /**
     * The device is not allowed to sign
     */
    public final static String ERROR_DEVICE_IS_NOT_ALLOWED_TO_SIGN                       = "Device is not allowed to sign";
    
    //-----------------------------------
    //----- AccessoryConnection-Error ------
    //-----------------------------------
    /**
     * The connected accessory device is not compatible
     */
    public final static String ERROR_DEVICE_NOT_COMPATIBLE_WITH_ACCESSORY                = "ERR_ACCESSORY_0001";
    
    /**
     * The accessory device was detached from the phone
     */
    public final static String ERROR_ACCESSORY_DEVICE_DETACHED                           = "ERR_ACCESSORY_0002";

}
