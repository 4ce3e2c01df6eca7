/*
 * Lists the outcomes a web service request can report. Success results are named after the data or
 * action they deliver. They are followed by status exception codes, general and per-request error
 * kinds, and a few transaction-code results.
 */
package com.evberel.enums;

public enum WebServiceResult
{
    PagePNGBytes,
    WorkstepInformation_v1,
    OriginalWorkstepConfiguration_v1,
    WorkstepDocumentImages_v1,
    FileWithId_v1,
    FileWithIdChunk_v3,
    FileWithIdChunk_v3_Ready2Send,
    SignedWorkstepDocument_v1,
    FinishedWorkstep_v1,
    RejectedWorkstep_v1,
    UndoneLastAction_v1,
    AttachmentToWorkstepDocument_v1Added,
    DocumentToWorkstepDocument_v1Appended,
    TypewriterAnnotations_v1Added,
    FreeHandAnnotations_v1Added,
    /**
     * Kept apart from PagePNGBytes so that a handler can tell page images meant for writing to
     * disk from those meant for display.
     */
    PagePNGBytesToSaveOnDisk,
    DocumentContent_v3,
    /**
     * The Ready2Send variants mark content fetched for sending, as opposed to the plain
     * DocumentContent_v3 and EnvelopeContent_v3 results.
     */
    DocumentContent_v3Ready2Send,
    EnvelopeContent_v3,
    EnvelopeContent_v3Ready2Send,
    ReportAdded,
    OfflineWorkstepsSynced,
    FilledFormsGroup_v1,
    PdfLoadedAndWorkstepCreated,
    WorkstepDocumentCreatedFromTemplate,
    WorkstepAdobeCreated,
    LicenseConfigurationProcessed,
    GetLicenseDetailsForUserProcessed,
    AdhocWorkstepCreated,
    DocumentChunkUploaded,
    DocumentUploaded,
    ConfirmReadingResult_v1,
    ClientLicenseInformation_v1,
    AddPictureAnnotation_v1_Result,
    RotateWorkstepDocumentPages_v1_Result,
    ReadAgreement_v1_Result,
    IsPasswordRequired_v2_Result,


    // Status exception codes
    BadPasswordException,
    NoProfileToCompare,
    ProfileUnknown,
    BioUserInactive,
    SignaturePlausibilityCheckFailed,
    ProfileNotActive,
    BioUserUnknown,
    EncryptedSignatureDataDecryptionFailed,
    DeviceProfileAlreadyEnrolled,
    ReadPasswordRequiredError,
    
    /**
     * These failures are not tied to a single server status: memory, network, URL, server,
     * result-format and per-request errors.
     */
    OutOfMemoryError,
    Network_Generic_Error,
    WebService_Generic_Error,
    MalformedURLError,
    WebService_Signing_Error,
    WebService_Saving_Error,
    WebService_Uploading_Error,
    WebService_Unknown_Error,
    Wrong_File_Extension_Error,
    WorkstepInformation_v1_Error,
    FileWithIdChunk_v3_Error,
    DocumentContent_v3_Error,
    WebService_Wrong_Result_Error,
    MidAir_Collision_Error,
    ServerAuthentication_Error,
    UnsupportedWorkstepInformation_Error,
    InvalidWorkstepInformation_Error,
    WebService_Server_Error,
    BioVerification_Error,
    OriginalWorkstepConfiguration_v1_Error,
    WorkstepDocumentImages_v1_Error,
    TransactionCode_Error,
    WrongUserCredentialsWithScanAlert_Error,
    TransactionCodeRemoteSignatur_Error,
    
    /**
     * Entries from here on mix an error, a connectivity state and two transaction-code results.
     * Position in the enum therefore does not tell success from failure; each constant has to be
     * checked by name.
     */
    IsPasswordRequired_v2_Error,
    NoInternetConnection,
    CancelTransactionCode_v1Result, 
    RequestInformationForSendTransactionCode_v1Result
}
