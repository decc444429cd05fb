/*
 * Gson model for an entry whose item4 holds a list of pojocontitem_main objects, parcelable so it
 * can be passed in a Bundle or Intent. Gson fills all twelve fields from JSON keys "item1" to
 * "item12", while the public constructor sets only item1 to item5. A Parcel keeps item1 to item5
 * in a fixed order, including the nested list. item6 to item12 are lost when an instance goes
 * through a Parcel.
 */
package com.ixnefen.mobicare.utils

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class pojoitem_main : Parcelable {

    @Expose
    @SerializedName("item1")
    var item1: String? = null

    @Expose
    @SerializedName("item2")
    var item2: String? = null
    @Expose
    @SerializedName("item3")
    var item3: String? = null
    /**
     * The only non-string field; its elements pass through pojocontitem_main's own Parcel code
     * when parcelled.
     */
    @Expose
    @SerializedName("item4")
    var item4: ArrayList<pojocontitem_main>? = null


    @Expose
    @SerializedName("item5")
    var item5: String? = null


    /**
     * item6 to item12 are filled only by Gson or direct assignment and are not parcelled.
     */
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
    @Expose
    @SerializedName("item10")
    var item10: String? = null
    @Expose
    @SerializedName("item11")
    var item11: String? = null
    @Expose
    @SerializedName("item12")
    var item12: String? = null


    /**
     * The arguments are not in field order: id goes to item2, msg to item3 and loc to item5, and
     * item6 to item12 stay null.
     */
    constructor(
        item1: String?,
        id: String?,
        msg: String?,
        item4: ArrayList<pojocontitem_main>?,
        loc: String?
    ) {
        this.item1 = item1
        this.item2 = id
        this.item4 = item4
        this.item3 = msg
        this.item5 = loc
    }


    /**
     * The Parcel layout is item1, item2, item3, the item4 list, then item5, and writeToParcel must
     * keep this order. List elements are restored with pojocontitem_main's class loader.
     */
    constructor(`in`: Parcel) {
        item1 = `in`.readString()
        item2 = `in`.readString()
        item3 = `in`.readString()
        // The cast is unchecked; a null list written by writeList is read back as null.
        item4 = `in`.readArrayList(pojocontitem_main::class.java.classLoader) as ArrayList<pojocontitem_main>?
        item5 = `in`.readString()

    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(item1)
        dest.writeString(item2)
        dest.writeString(item3)
        // writeList writes each element as a Parcelable, so every nested item keeps only its item1
        // to item9.
        dest.writeList(item4)
        dest.writeString(item5)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion named CREATOR is exposed as the static field the Parcelable framework
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<pojoitem_main> {
        override fun createFromParcel(parcel: Parcel): pojoitem_main {
            return pojoitem_main(parcel)
        }

        override fun newArray(size: Int): Array<pojoitem_main?> {
            return arrayOfNulls(size)
        }
    }
}
