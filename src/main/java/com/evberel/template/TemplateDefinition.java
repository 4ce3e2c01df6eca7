/*
 * Parcelable request that describes which signing workstep or template to open: protocol, server,
 * port, path, workstep id, template name, form field values and a time value. Every public
 * constructor ends in the four-argument constructor, which turns null strings into "". The static
 * useTemplate factory instead marks the request as template-based and records the workstep name.
 * Form field values are kept in a Bundle keyed by field key, and setFormFieldValues accepts a
 * replacement Bundle only after useTemplate has been called.
 */
package com.evberel.template;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TemplateDefinition
    implements Parcelable {
    public static final String APP_PACKAGE = "com.evberel.signature";
    public static final String TEMPLATE_INTENT_ID = "com.evberel.template";
    public static final int APP_REQUEST_CODE = 100;


    /**
     * Each constructor overwrites these initial values, either directly or through the
     * four-argument constructor.
     */
    private String mProtocol = "!nIt1";
    private String mServer = "";
    private int mPort = 0;
    private String mPath = "";
    private String mWorkstepId = "!nIt2";
    private String mTemplateName = "";
    private String mWorkstepName = "";
    private boolean mUseTemplate = false;
    private Bundle mFormFields = new Bundle();
    /**
     * Starts at -1 and keeps that value unless setNewTime2Live is called. It travels through the
     * Parcel unchanged.
     */
    private int mNewTime2Live = -1;


    /**
     * Null arguments become "", so the getters for these four strings return "" and never null
     * after construction.
     */
    public TemplateDefinition(String protocol,
        String server, String workstepId, String templateName) {
        if(protocol == null) {
            protocol = "";
        }

        if(server == null) {
            server = "";
        }

        if(workstepId == null) {
            workstepId = "";
        }

        if(templateName== null) {
            templateName = "";
        }

        mProtocol = protocol;
        mServer = server;
        mWorkstepId = workstepId;
        mTemplateName = templateName;
    }

    public TemplateDefinition(String protocol,
        String server, String path, String workstepId, String templateName) {
        // Passes port 0, which the six-argument constructor treats as no port.
        this(protocol, server, 0, path, workstepId, templateName);
    }

    public TemplateDefinition(String protocol,
        String server, int port, String path,
        String workstepId, String templateName) {
        this(protocol, server, workstepId, templateName);

        // Any zero or negative port is stored as 0, so -1 becomes 0.
        if(port <= 0) {
            // no port
            port = 0;
        }

        if(path == null) {
            path = "";
        }

        mPort = port;
        mPath = path;
    }

    public TemplateDefinition(String protocol,
            String server, int port, String workstepId, String templateName) {
        this(protocol, server, port,
            "", workstepId, templateName);
    }

    /**
     * Fills protocol, server and workstep id with "" and then marks the request as template-based.
     * The static useTemplate factory reaches it.
     */
    private TemplateDefinition(String templateName, String workstepName) {
        this("", "", "", templateName);
        useTemplate(workstepName);
    }

    /**
     * Reads fields in the order writeToParcel writes them. The class loader is set on the Bundle
     * so the FormFieldDefinition values inside it can be restored when they are read.
     */
    public TemplateDefinition(Parcel in) {
        this.mProtocol = in.readString();
        this.mServer = in.readString();
        this.mPort = in.readInt();
        this.mPath = in.readString();
        this.mWorkstepId = in.readString();
        this.mTemplateName = in.readString();
        this.mUseTemplate = in.createBooleanArray()[0];
        this.mFormFields = in.readParcelable(TemplateDefinition.class.getClassLoader());
        this.mFormFields.setClassLoader(TemplateDefinition.class.getClassLoader());
        this.mWorkstepName = in.readString();
        this.mNewTime2Live = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProtocol);
        dest.writeString(mServer);
        dest.writeInt(mPort);
        dest.writeString(mPath);
        dest.writeString(mWorkstepId);
        dest.writeString(mTemplateName);
        dest.writeBooleanArray(new boolean[] { mUseTemplate });
        dest.writeParcelable(mFormFields, flags);
        dest.writeString(mWorkstepName);
        dest.writeInt(mNewTime2Live);
    }

    public static TemplateDefinition useTemplate(
        String templateName, String workstepName) {
        return new TemplateDefinition(templateName, workstepName);
    }

    public void useTemplate(String workstepName) {
        mUseTemplate = true;
        mWorkstepName = workstepName;
    }

    /**
     * Checks all entries before adding any, so a list with an empty key is rejected as a whole and
     * nothing is stored. Null entries are skipped in both passes. A later entry with the same key
     * replaces an earlier one in the Bundle. Returns false for a null list.
     */
    public boolean addFormFieldValues(ArrayList<FormFieldDefinition> fieldValues) {
        if(fieldValues == null) {
            return false;
        }

        for(FormFieldDefinition fieldDef : fieldValues) {
            if((fieldDef != null) && ("".equals(fieldDef.getKey()))) {
                return false;
            }
        }

        for(FormFieldDefinition fieldDef : fieldValues) {
            if(fieldDef != null) {
                mFormFields.putParcelable(fieldDef.getKey(), fieldDef);
            }
        }

        return true;
    }

    /**
     * Works only after useTemplate has marked the request. It replaces the whole Bundle, which
     * drops values added earlier through addFormFieldValues.
     */
    public boolean setFormFieldValues(Bundle fieldValues) {
        if ((fieldValues == null)
            || (!(fieldValues instanceof Bundle))
            || !mUseTemplate) {
            return false;
        }

        mFormFields = fieldValues;

        return true;
    }

    public Bundle getFormFieldValues() {
        return mFormFields;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getServer() {
        return mServer;
    }

    public int getPort() {
        return mPort;
    }

    public String getPath() {
        return mPath;
    }

    public String getWorkstepId() {
        return mWorkstepId;
    }

    public String getTemplateName() {
        return mTemplateName;
    }

    public String getWorkstepName() {
        return mWorkstepName;
    }

    public void setWorkstepName(String workstepName) {
        mWorkstepName = workstepName;
    }

    public boolean getUseTemplate() {
        return mUseTemplate;
    }

    public int getNewTime2Live() {
        return mNewTime2Live;
    }

    public void setNewTime2Live(int newTime2Live) {
        mNewTime2Live = newTime2Live;
    }

    public static final Parcelable.Creator<TemplateDefinition> CREATOR
        = new Parcelable.Creator<TemplateDefinition>() {
        @Override
        public TemplateDefinition createFromParcel(Parcel in) {
            return new TemplateDefinition(in);
        }

        @Override
        public TemplateDefinition[] newArray(int size) {
            return new TemplateDefinition[size];
        }
    };
}
