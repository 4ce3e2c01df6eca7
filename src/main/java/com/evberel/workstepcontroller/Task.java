/*
 * Models one step a user must perform in a workstep, such as signing a field, adding a picture or
 * filling a forms group. A task is built either from an on-screen picture rectangle, signature
 * rectangle or forms group, or parsed from a "Task" XML element by FromXmlElement. Completion is
 * derived from the finish percentage in setFinishPercentage, and the page is write-once through
 * setCorrespondingPage. Display names that match generated default titles are blanked while
 * parsing, and getDefaultName can supply a localized label instead. getDeepCopy duplicates a task
 * through the private copy constructor.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.TaskType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

public class Task implements Serializable {

    private static final long serialVersionUID = 6469772463626673944L;

    public static final String XmlRootNode = "Task";
    public static final String XmlName = XmlRootNode;

    public static final String XmlNameType = "type";
    public static final String XmlNameDisplayname = "displayName";
    public static final String XmlNameId = "id";
    public static final String XmlNameCompleted = "completed";
    public static final String XmlNameRequired = "required";
    public static final String XmlNameEnabled = "enabled";
    public static final String XmlNameFinishPercentage = "finishPercentage";
    public static final String XmlNameDocRefNumber = "DocRefNumber";
    public static final String XmlNameInternalAllConcernedDocRefNumbersList = "internalAllConcernedDocRefNumbersList";

    /**
     * English default titles that getCustomizedDisplayName recognises in parsed display names and
     * replaces with an empty name.
     */
    public static final String TaskSignDefaultTitle = "Sign signature field";
    public static final String TaskFillFormsOfPageDefaultTitle = "Fill in form fields of page";
    public static final String TaskFillFormsOfDocumentDefaultTitle = "Fill in form fields of the document";

    public TaskType mType;
    public String mDisplayName;
    public String mID;
    /**
     * Set through setFinishPercentage, or read directly from the "completed" XML attribute.
     */
    private boolean mIsCompleted; //100%
    public boolean mIsRequired; //optional or neccessary
    public boolean mIsEnabled;  //Deactivated or not
    private int mFinishPercentage;

    /**
     * Guards the write-once page: mCorrespondingPage stays -1 until a positive page is accepted,
     * and mDocRefNumber is 1 unless a source supplies one.
     */
    private boolean mPageIndexSet = false;
    private int mCorrespondingPage = -1;
    private int mDocRefNumber = 1;

    public Task() {

    }

    /**
     * The task is enabled only while the rectangle is enabled and not yet completed. mType is
     * assigned before setCorrespondingPage because that method checks the type.
     */
    public Task(PictureRectangle pictureRectangle) {
        mID = pictureRectangle.mId;
        mIsEnabled = pictureRectangle.mIsEnabled && !pictureRectangle.mIsCompleted;
        mIsRequired = pictureRectangle.mIsRequired;

        mType = TaskType.AddPictureAnnotation;

        setFinishPercentage(pictureRectangle.mIsCompleted ? 100 : 0);

        setCorrespondingPage(pictureRectangle.getPage());

        mDocRefNumber = pictureRectangle.mDocRefNumber;

        mDisplayName = "";
    }

    public Task(SignatureRectangle signatureRectangle) {
        mID = signatureRectangle.mId;
        mIsEnabled = signatureRectangle.mIsEnabled && !signatureRectangle.mIsCompleted;
        mIsRequired = signatureRectangle.mRequired;

        mType = TaskType.SignField;

        setFinishPercentage(signatureRectangle.mIsCompleted ? 100 : 0);

        setCorrespondingPage(signatureRectangle.getPage());

        mDisplayName = "";

        mDocRefNumber = signatureRectangle.getDocRefNumber();
    }

    /**
     * Forms-group tasks are never required, and their finish percentage stays 0, so they start not
     * completed. Page and document reference come from the group's first form field.
     */
    public Task(PdfFormsGroup formsGroup) {
        mID = formsGroup.getId();
        mIsEnabled = formsGroup.isEnabled();
        mIsRequired = false;
        mType = TaskType.FillFormsGroup;
        setCorrespondingPage(formsGroup.getFirstFormField().getPositionPage());
        mDocRefNumber = formsGroup.getFirstFormField().getDocRefNumber();

        mDisplayName = "";
    }

    /**
     * Copies each of the ten instance fields. All of them are primitives, strings or an enum
     * value, so the copy shares no mutable state with the source.
     */
    private Task(Task otherTask) 
    {
        mCorrespondingPage = otherTask.mCorrespondingPage;
        mDisplayName = otherTask.mDisplayName;
        mDocRefNumber = otherTask.mDocRefNumber;
        mFinishPercentage = otherTask.mFinishPercentage;
        mID = otherTask.mID;
        mIsCompleted = otherTask.mIsCompleted;
        mIsEnabled = otherTask.mIsEnabled;
        mIsRequired = otherTask.mIsRequired;
        mPageIndexSet = otherTask.mPageIndexSet;
        mType = otherTask.mType;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public int getFinishPercentage() {
        return mFinishPercentage;
    }

    /**
     * The threshold is inclusive: 100 or 150 marks the task completed, while 99 does not.
     */
    public void setFinishPercentage(int finishPercentage) {
        mFinishPercentage = finishPercentage;
        mIsCompleted = finishPercentage >= 100;
    }

    public boolean hasCorrespondingPageIndex() {
        return mPageIndexSet;
    }

    /**
     * The first positive page wins and later calls are ignored. A page of 0 or less leaves the
     * value at -1 and unset. AddAttachment and AppendPages tasks never receive a page.
     */
    public void setCorrespondingPage(int correspondingPage) 
    {
        if (mPageIndexSet) {
            return;
        }

        if (mType == TaskType.AddAttachment || mType == TaskType.AppendPages) {
            return;
        }

        if (correspondingPage > 0) {
            mCorrespondingPage = correspondingPage;
            mPageIndexSet = true;
        }
    }

    /**
     * will return -1 if not set.
     * 
     * @return the 1-based page number of this task
     */
    public int getCorrespondingPage() {
        return mCorrespondingPage;
    }

    /**
     * Converts the stored 1-based page to a 0-based index, so page 3 gives 2. An unset page
     * returns -1 unchanged.
     */
    public int getCorrespondingPageIndex() {
        if (mPageIndexSet) {
            return mCorrespondingPage - 1;
        } else {
            return mCorrespondingPage;
        }
    }

    public int getDocRefNumber() {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber) {
        this.mDocRefNumber = docRefNumber;
    }

    /**
     * The root-name check sits outside the try, so a wrong root surfaces as a plain
     * IllegalArgumentException. Inside the try, IllegalArgumentException (including
     * NumberFormatException) becomes UnsupportedWorkstepinformationException, and any other
     * failure becomes InvalidWorkstepinformationException.
     */
    public static Task FromXmlElement(Element xmlElement) throws IllegalArgumentException,
            UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {
        Task task = new Task();

        if (!xmlElement.getName().equals(Task.XmlRootNode))
        {
            throw new IllegalArgumentException("Parsing TaskElement: Wrong Root Element found: "
                    + xmlElement.getName());
        }

        try
        {
            // An unknown type name makes valueOf throw IllegalArgumentException, giving
            // Unsupported. A missing attribute gives null, which makes valueOf throw
            // NullPointerException, giving Invalid.
            task.mType = TaskType.valueOf(xmlElement.getAttributeValue(Task.XmlNameType));
            task.mDisplayName = getCustomizedDisplayName(xmlElement);
            task.mID = xmlElement.getAttributeValue(Task.XmlNameId);
            // The completed flag and finishPercentage are read independently, bypassing
            // setFinishPercentage, so the element's values are kept as written. Missing required
            // flags yield null and a NullPointerException.
            task.mIsCompleted = xmlElement.getAttributeValue(Task.XmlNameCompleted)
                    .equalsIgnoreCase("1");
            task.mIsRequired = xmlElement.getAttributeValue(Task.XmlNameRequired).equalsIgnoreCase(
                    "1");
            task.mIsEnabled = xmlElement.getAttributeValue(Task.XmlNameEnabled).equalsIgnoreCase(
                    "1");

            String finishPercentage = xmlElement.getAttributeValue(Task.XmlNameFinishPercentage);
            // finishPercentage is optional; when it is absent the value stays 0.
            if (finishPercentage != null) {
                task.mFinishPercentage = Integer.parseInt(finishPercentage);
            }

            // DocRefNumber is required: an absent or non-numeric value throws
            // NumberFormatException and is reported as Unsupported.
            task.mDocRefNumber = Integer.parseInt(xmlElement.getAttributeValue(Task.XmlNameDocRefNumber));

        } catch (IllegalArgumentException exc) {
            exc.printStackTrace();
            SIGNificantLog.d("Task FromXmlElement, error: " + exc.getLocalizedMessage());
            throw new UnsupportedWorkstepinformationException("Parsing TaskElement: incorrect.");

        } catch (Exception exc) {
            exc.printStackTrace();
            SIGNificantLog.d("Task FromXmlElement, error: " + exc.getLocalizedMessage());
            throw new InvalidWorkstepinformationException("Parsing TaskElement: incorrect.");
        }

        // No page is read from XML, so a parsed task reports no page index and a page of -1.
        return task;
    }

    /**
     * Splits the name on single spaces and uses the word count with the default titles to detect
     * generated names. A missing displayName attribute fails at isEmpty and is reported as
     * Invalid.
     */
    private static String getCustomizedDisplayName(Element xmlElement) {

        String customName = xmlElement.getAttributeValue(Task.XmlNameDisplayname);

        if (customName.isEmpty()) {
            return "";
        }

        String parts[] = customName.split(" ");

        // A two-word name such as "SignField 2" contains a type name and becomes empty, whereas
        // "Contract review" is kept.
        if (parts.length == 2) {
            return getDefaultName(customName);
        }

        // Matches the three-word default title "Sign signature field".
        if (parts.length == 3 && customName.contains(TaskSignDefaultTitle)) {
            return "";
        }

        // "Fill in form fields of page 4" has seven words, and the document title alone also has
        // seven.
        if ((parts.length == 7 && customName.contains(TaskFillFormsOfPageDefaultTitle))
                || (parts.length == 7 && customName.contains(TaskFillFormsOfDocumentDefaultTitle))) {
            return "";
        }

        return customName;
    }

    private static String getDefaultName(String displayName) {
        if (displayName.contains("SignField") || displayName.contains("FillFormsGroup")
                || displayName.contains("AddAttachment") || displayName.contains("AppendPages")
                || displayName.contains("ConfirmReading") || displayName.contains("AddPictureAnnotation")) {
            return "";
        } else {
            return displayName;
        }
    }

    /**
     * Looks up a localized label for each listed type. Any other type falls back to the enum
     * constant's name.
     */
    public String getDefaultName() {
        switch (mType) {
            case AddAttachment:
                return AppContext.mResources.getString(R.string.task_label_add_attachment);
            case AddPictureAnnotation:
                return AppContext.mResources.getString(R.string.task_label_add_picture_annotation);
            case AppendPages:
                return AppContext.mResources.getString(R.string.task_label_append_pages);
            case ConfirmReading:
                return AppContext.mResources.getString(R.string.task_label_confirm_reading);
            case FillFormsGroup:
                return AppContext.mResources.getString(R.string.task_label_fill_forms_without_page);
            case SignField:
                return AppContext.mResources.getString(R.string.task_label_add_signature);
        }

        return mType.toString();
    }
    
    /**
     * The returned task can be changed without affecting this one.
     */
    public Task getDeepCopy() {
        Task deepCopyTask = new Task(this);
        
        return deepCopyTask;
        
    }
}
