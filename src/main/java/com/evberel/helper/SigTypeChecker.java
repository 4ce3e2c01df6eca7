/*
 * Checks whether the signature types requested for signatures are acceptable. A request counts as
 * supported when it is biometric, transaction code or picture. Any other type also locks the
 * loaded workstep document against changes and reloads it on screen.
 */
package com.evberel.helper;

import android.os.Bundle;

import com.evberel.enums.SigType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.signature.AllowedSignatureTypes;

import java.util.Vector;

public class SigTypeChecker
{

    public static boolean check4UnsupportedSigTypes(Vector<Sig> mSignatures)
    {
        // Stops at the first signature that fails the check; an empty vector yields true.
        for (Sig sig: mSignatures) {
            if (!check4SupportedSigType(sig.mParamsBundle, sig.mAllowedSigTypes)) {
                return false;
            }
        }
        return true;
    }

    //TODO: refactor this - to many diff. SigTypes. (if conditions!)
    public static boolean check4SupportedSigType(Bundle intentExtras, AllowedSignatureTypes sigTypes)
    {
        // Without intent extras no type is requested, so the signature counts as supported.
        if (intentExtras != null) {
            final SigType wantedSigType = SignatureParams.getSigType(intentExtras, sigTypes);
            if (wantedSigType != SigType.biometricsignature && wantedSigType != SigType.transactioncode && wantedSigType != SigType
                    .picture) {
                // This side effect runs for every other type, before the result is decided.
                if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                    if (WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null) {
                        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.disableChangesOnDocument();
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, false);
                    }
                }

                // Any other type passes only when the allowed types are marked TOMUCHSIGTYPES.
                return sigTypes != null && sigTypes.mSigType == SigType.TOMUCHSIGTYPES;
            }
        }

        return true;
    }

    public static boolean check4ToMuchSigTypesSet(Vector<Sig> mSignatures)
    {
        // True as soon as one signature's allowed types are marked TOMUCHSIGTYPES; signatures
        // without allowed types are skipped.
        for (Sig sig: mSignatures) {
            if (sig.mAllowedSigTypes != null) {
                if (sig.mAllowedSigTypes.mSigType == SigType.TOMUCHSIGTYPES) {
                    return true;
                }
            }
        }
        return false;
    }
}
