/*
 * Gson model with twenty-three nullable string fields, mapped one-to-one to JSON keys "item1" to
 * "item23", that can also travel in a Bundle or Intent. The public constructor fills item1 to
 * item5, Gson fills any field through its annotations, and the Parcel path carries only item1 to
 * item9. The Parcel constructor reads those nine fields in the same order writeToParcel writes
 * them. item10 to item23 therefore come back null after a parcel round trip but survive Java
 * serialization.
 */
package com.ixnefen.mobicare.utils

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class pojocontitem_main : Parcelable, Serializable {

    /**
     * item10 to item23 are never written to or read from a Parcel.
     */
    @Expose
    @SerializedName("item10")
    var item10: String? = null
    @Expose
    @SerializedName("item11")
    var item11: String? = null
    @Expose
    @SerializedName("item12")
    var item12: String? = null
    @Expose
    @SerializedName("item13")
    var item13: String? = null
    @Expose
    @SerializedName("item14")
    var item14: String? = null
    @Expose
    @SerializedName("item15")
    var item15: String? = null
    @Expose
    @SerializedName("item16")
    var item16: String? = null
    @Expose
    @SerializedName("item17")
    var item17: String? = null
    @Expose
    @SerializedName("item18")
    var item18: String? = null
    @Expose
    @SerializedName("item19")
    var item19: String? = null
    @Expose
    @SerializedName("item20")
    var item20: String? = null
    @Expose
    @SerializedName("item21")
    var item21: String? = null
    @Expose
    @SerializedName("item22")
    var item22: String? = null
        /**
         * Code outside the class cannot assign item22 or item23, and nothing in the class does.
         * Gson writes backing fields by reflection, so values still arrive from JSON.
         */
        private set
    @Expose
    @SerializedName("item23")
    var item23: String? = null
        private set

    @Expose
    @SerializedName("item1")
     var item1: String? = null
    @Expose
    @SerializedName("item2")
     var item2: String? = null
    @Expose
    @SerializedName("item3")
    var item3: String? = null
    @Expose
    @SerializedName("item4")
    var item4: String? = null
    @Expose
    @SerializedName("item5")
    var item5: String? = null
    @Expose
    @SerializedName("item6")
    var item6: String? = null
    @Expose
    @SerializedName("item7")
    var item7: String? = null
    @Expose
    @SerializedName("item8")
    var item8: String? = null
    @Expose
    @SerializedName("item9")
    var item9: String? = null



    /**
     * Fills item1 to item5. All other fields stay null.
     */
    constructor(
        item1: String?,
        item2: String?,
        item3: String?,
        item4: String?,
        item5: String?
    ) {
        this.item1 = item1
        this.item2 = item2
        this.item3 = item3
        this.item4 = item4
        this.item5= item5
    }


    /**
     * Reading must follow writeToParcel's order exactly; a mismatch would shift values into the
     * wrong fields.
     */
    protected constructor(`in`: Parcel) {
        item1 = `in`.readString()
        item2 = `in`.readString()
        item3= `in`.readString()
        item4 = `in`.readString()
        item5= `in`.readString()
        item6= `in`.readString()
        item7 = `in`.readString()
        item8 = `in`.readString()
        item9 = `in`.readString()

    }





    /**
     * Nine strings, item1 to item9, are written; adding a field here needs the same position in
     * the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(item1)
        dest.writeString(item2)
        dest.writeString(item3)
        dest.writeString(item4)
        dest.writeString(item5)
        dest.writeString(item6)
        dest.writeString(item7)
        dest.writeString(item8)
        dest.writeString(item9)
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<pojocontitem_main> {
        override fun createFromParcel(parcel: Parcel): pojocontitem_main {
            return pojocontitem_main(parcel)
        }


        /**
         * The array is created with all entries null for the framework to fill.
         */
        override fun newArray(size: Int): Array<pojocontitem_main?> {
            return arrayOfNulls(size)
        }
    }
}
