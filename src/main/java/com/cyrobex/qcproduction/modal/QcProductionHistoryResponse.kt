/*
 * Carries one saved QC entry's four fields across an Intent by writing them to a Parcel and
 * reading them back in the same order.
 */
package com.cyrobex.qcproduction.modal

import android.os.Parcel
import android.os.Parcelable

/** One saved QC entry in View Records; it goes to the detail screen in an Intent. */
data class QcProductionHistoryResponse(
    val QCNo: String = "",
    val prodNo: String = "",
    val qcDate: String? = null,
    val qcNoteNo: String? = null
) : Parcelable {

    /**
     * The write order here (QCNo, prodNo, qcDate, qcNoteNo) must match the read order in
     * createFromParcel, or the fields come back swapped.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(QCNo)
        parcel.writeString(prodNo)
        parcel.writeString(qcDate)
        parcel.writeString(qcNoteNo)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<QcProductionHistoryResponse> {
        /**
         * orEmpty turns a null read into "" for the two non-null fields, while the date and note
         * stay nullable.
         */
        override fun createFromParcel(parcel: Parcel) = QcProductionHistoryResponse(
            parcel.readString().orEmpty(), parcel.readString().orEmpty(), parcel.readString(), parcel.readString()
        )

        override fun newArray(size: Int): Array<QcProductionHistoryResponse?> = arrayOfNulls(size)
    }
}
