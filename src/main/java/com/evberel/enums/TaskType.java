package com.evberel.enums;

/**
 * The different nodes of the task list as tasks to processes
 */
public enum TaskType
{
	/**
	 * Attachments added by the signer so not in the original signable document
	 * contained
	 */
	AddAttachment,
	/**
	 * A signature is given in the document
	 */
	SignField,
	/**
	 * Pages are added to the document
	 */
	AppendPages,
	FillFormsGroup,
	ConfirmReading,
	/**
	 *Adds a picture / an image to the document
	 */
	AddPictureAnnotation,
    /**
     * Reading an agreement
     */
    ReadAgreement;
}
