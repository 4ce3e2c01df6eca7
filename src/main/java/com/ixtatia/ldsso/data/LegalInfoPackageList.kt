package com.ixtatia.ldsso.data

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * The legal information of every language of one revision. It is sent in an intent (Parcelable)
 * and stored in a file (Serializable).
 */
class LegalInfoPackageList(
    val legalStatus: LegalStatus,
    val legalInfoPackageList: List<LegalInfoPackage>
) : Parcelable, Serializable {

    /**
     * The list goes in as an ArrayList because writeSerializable takes a Serializable.
     * createFromParcel must read both values back in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(legalStatus)
        parcel.writeSerializable(ArrayList(legalInfoPackageList))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LegalInfoPackageList> {
        /**
         * The cast to ArrayList<LegalInfoPackage> cannot check the element type at run time.
         */
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = LegalInfoPackageList(
            parcel.readSerializable() as LegalStatus,
            parcel.readSerializable() as ArrayList<LegalInfoPackage>
        )

        override fun newArray(size: Int) = arrayOfNulls<LegalInfoPackageList>(size)
    }
}
