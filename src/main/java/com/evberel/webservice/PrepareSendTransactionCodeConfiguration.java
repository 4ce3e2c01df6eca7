/*
 * Collects a task id and five optional string values, which are stored in an AdditionalInformation
 * under fixed keys, and turns them into a JDOM element. Each getter and setter reads or writes one
 * key. toJdomElement emits a root named prepareSendTransactionCodeConfiguration holding a TaskId
 * child followed by the element that AdditionalInformation produces. For example, new
 * PrepareSendTransactionCodeConfiguration("t1") with setUserId("u1") yields the root, then
 * <TaskId>t1</TaskId>, then the additional-information element holding the userId entry.
 */
package com.evberel.webservice;

import org.jdom2.Element;

/**
 * Serializes a task id and its additional information into an XML element.
 */
public class PrepareSendTransactionCodeConfiguration {
    public static final String XmlRoot = "prepareSendTransactionCodeConfiguration";
    private static final String XmlTaskIdNode = "TaskId";

    /**
     * These strings are the lookup keys inside AdditionalInformation, so each getter and its
     * setter must use the same constant, or a value written by one cannot be read by the other.
     */
    private final String UserIdKey = "userId";
    private final String DeviceIdKey = "deviceId";
    private final String OtpIdKey = "otpId";
    private final String OtpDeviceTypeKey = "otpDeviceType";
    private final String PhoneNumberKey = "phoneNumber";

    private String mTaskId;
    private AdditionalInformation mAdditionalInformation;

    /**
     * The constructor creates the AdditionalInformation, so the null checks in the accessors and
     * in toJdomElement pass for every object built here.
     */
    public PrepareSendTransactionCodeConfiguration(final String taskId) {
        mTaskId = taskId;
        mAdditionalInformation = new AdditionalInformation();
    }

    public String getTaskId() {
        return mTaskId;
    }

    public String getUserId() {
        String result = null;
        if (mAdditionalInformation != null) {
            result = mAdditionalInformation.get(UserIdKey);
        }
        return result;
    }

    public void setUserId(String value) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(UserIdKey, value);
        }
    }

    public String getDeviceId() {
        String result = null;
        if (mAdditionalInformation != null) {
            result = mAdditionalInformation.get(DeviceIdKey);
        }
        return result;
    }

    public void setDeviceId(String value) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(DeviceIdKey, value);
        }
    }

    public String getOtpId() {
        String result = null;
        if (mAdditionalInformation != null) {
            result = mAdditionalInformation.get(OtpIdKey);
        }
        return result;
    }

    public void setOtpId(String value) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(OtpIdKey, value);
        }
    }
    
    public String getOtpDeviceType() {
        String result = null;
        if (mAdditionalInformation != null) {
            result = mAdditionalInformation.get(OtpDeviceTypeKey);
        }
        return result;
    }

    public void setOtpDeviceType(String value) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(OtpDeviceTypeKey, value);
        }
    }
    
    public String getPhoneNumber() {
        String result = null;
        if (mAdditionalInformation != null) {
            result = mAdditionalInformation.get(PhoneNumberKey);
        }
        return result;
    }

    public void setPhoneNumber(String value) {
        if (mAdditionalInformation != null) {
            mAdditionalInformation.put(PhoneNumberKey, value);
        }
    }
    
    /**
     * TaskId is added before the additional information, so it is always the first child of the
     * root.
     */
    public Element toJdomElement() {
        Element result = new Element(XmlRoot);

        Element taskIdElement = new Element(XmlTaskIdNode);
        taskIdElement.addContent(mTaskId);
        result.addContent(taskIdElement);

        if (mAdditionalInformation != null){
            result.addContent(mAdditionalInformation.toJdomElement());
        }
        return result;
    }
}
