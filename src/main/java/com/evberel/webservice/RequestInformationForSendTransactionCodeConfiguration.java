/*
 * Wraps a task id and a user id, the latter kept in an AdditionalInformation under the key userId,
 * and turns them into a JDOM element named requestInformationForSendTransactionCodeConfiguration.
 * Its first child is TaskId and its second is the element AdditionalInformation produces.
 */
package com.evberel.webservice;

import org.jdom2.Element;

/**
 * Serializes a task id and its additional information into an XML element.
 */
public class RequestInformationForSendTransactionCodeConfiguration {
    public static final String XmlRoot = "requestInformationForSendTransactionCodeConfiguration";
    private static final String XmlTaskIdNode = "TaskId";

    /**
     * getUserId and setUserId both go through this key, so a value set here is read back from the
     * same entry.
     */
    private final String UserIdKey = "userId";

    private String mTaskId;
    private AdditionalInformation mAdditionalInformation;

    public RequestInformationForSendTransactionCodeConfiguration(final String taskId) {
        mTaskId = taskId;
        // Created here, so the null checks in the user id accessors and in toJdomElement pass for
        // every instance.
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
