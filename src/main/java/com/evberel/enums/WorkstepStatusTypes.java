/*
 * Names the kinds of status entries a workstep can carry: applied signatures, attachments and
 * annotations, unsigned fields, finished or rejected flags and messages, and modifications.
 */
package com.evberel.enums;

public enum WorkstepStatusTypes
{
	appliedSignatures,
	appliedAttachments,
	unsignedFields,
	workstepFinished,
	workstepRejected,
	appliedFreeHandAnnotations,
	appliedTextAnnotations,
	workstepRejectMessage,
	filledFormGroups,
	totalNumberOfSignatures,
	appendedDocuments,
	WorkstepModifications,
	appliedPictureAnnotations,
	workstepAgreementAccepted
}
