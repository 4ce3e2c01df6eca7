package com.ixtatia.ldsso.data

import org.json.JSONObject
import java.io.Serializable

/**
 * The status of the legal information as the legal info service sends it, for example
 * {"revision": "6", "consentNeeded": true}, and whether the user has accepted it.
 */
class LegalStatus(json: String) : Serializable {

    companion object {
        /** The revision used while none is known; it is sent to the service as "0". */
        const val DEFAULT_REVISION = -1
    }

    val revision: Int
    val consentNeeded: Boolean
    /**
     * Never read from the JSON; it starts false.
     */
    var accepted = false

    init {
        val jsonObject = JSONObject(json)
        // The revision arrives as a JSON string such as "6". A value that is not a number throws
        // NumberFormatException, not JSONException.
        revision = jsonObject.getString("revision").toInt()
        consentNeeded = jsonObject.getBoolean("consentNeeded")
    }

    /** A revision that needs no consent counts as accepted. */
    val isAccepted: Boolean
        get() = accepted || !consentNeeded
}
