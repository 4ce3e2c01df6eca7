package com.evberel.enums;

public enum GeneralPolicyTypes
{
  /**
   * Indicates whether it is allowed to save the signed document.
   */
  AllowSaveDocument,
  /**
   * Indicates whether it is allowed to email the signed document.
   */
  AllowEmailDocument,
  /**
   * Indicates whether it is allowed to print the signed document.
   */
  AllowPrintDocument,

  /**
   * Indicates whether the signer is allowed to reject a workstep.
   */
  AllowRejectWorkstep,
  /**
   * Indicates whether the signer is allowed to undo the last action or not.
   */
  AllowUndoLastAction,
  /**
   * Indicates whether the signer is allowed to add adhoc signatures to the signable document (= user is allowed to add signatures at positions where no sig fields are defined - instead of the sig fields).
   */
  AllowAdhocSignatures,
  /**
   * Indicates whether the signer is allowed to add adhoc freehand-annotations to the signable document (= user is allowed to add freehand annotations at positions where no sig fields are defined - instead of the sig fields).
   */
  AllowAdhocFreeHandAnnotations,
  /**
   * Indicates whether the signer is allowed to add adhoc typewriter annotations to the signable document (= user is allowed to type text at positions where no sig fields are defined - instead of the typewriter fields).
   */
  AllowAdhocTypewriterAnnotations,
  /**
   * Indicates whether the signer is allowed to add adhoc pdf attachments to the signable document (= user is allowed to add attachments at positions where no attachment fields are defined - instead of the attachment fields).
   */
  AllowAdhocPdfAttachments,
  /**
   * Indicates whether the signer is allowed to add adhoc pdf pages to the signable document (= user is allowed to append pdf pages at positions where no pdf add pages fields are defined - instead of the pdf add pages fields).
   */
  AllowAdhocPdfPageAppending,
  /**
   * Indicates whether the signer is allowed to finish the workstep or not.
   */
  AllowFinishWorkstep,
  /**
   * Indicates whether the signer is allowed to save the audit trail or not.
   */
  AllowSaveAuditTrail,
  /**
   * Indicates whether the signer may add adhoc picture annotations or not.
   */
  AllowAdhocPictureAnnotations,
  AllowRotatingPages

}
