package com.evberel.enums;

/**
 * Constant names may be compared with text from elsewhere, so renaming a constant can break that
 * matching.
 */
@SuppressWarnings({"unused"})
public enum CurrentPossibleActionTypes {
    /**
     * Defines the AddAttachment Actions
     */
    AddAttachment,

    /**
     * Defines the AddAndSignField Actions
     */
    AddAndSignField,

    /**
     * Defines the RejectWorkstep Action
     */
    RejectWorkstep,

    /**
     * Defines the FinishDocument Action
     */
    FinishDocument,

    /**
     * Defines the UndoLastAction Action
     */
    UndoLastAction,

    /**
     * Defines the AddFreeHandAnnotation Action
     */
    AddFreeHandAnnotation,

    /**
     * Defines the AddTextAnnotations Action
     */
    AddTextAnnotations,

    /**
     * Defines the AppendDocument Action
     */
    AppendDocument,

    /**
     * Defines the AddAndStampField Action
     */
    AddAndStampField,
    AddPictureAnnotation,
    RotatePages
}
