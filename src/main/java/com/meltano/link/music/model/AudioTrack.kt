/*
 * Holds one track's metadata and its provider source id. It writes itself into a Parcel by hand so
 * it can be passed between Android components. writeToParcel and Creator.createFromParcel must
 * list the fields in the same order, because Parcel reads are positional.
 */
package com.meltano.link.music.model

import android.os.Parcel
import android.os.Parcelable

data class AudioTrack(
    val id: String,
    val title: String,
    val artistName: String,
    val albumName: String? = null,
    val thumbnailUrl: String,
    val durationSec: Int = 0,
    val provider: String = "youtube",
    /** YouTube videoId or Spotify track id, depending on provider. */
    val sourceId: String,
    val moodTags: List<String> = emptyList(),
    val whyReason: String? = null,
    val year: Int? = null,
    val languageCode: String? = null,
    val contentType: String = "song",
) : Parcelable {

    /**
     * writeString accepts null, so nullable strings are written directly. The nullable Int year
     * needs an explicit presence flag instead.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(artistName)
        dest.writeString(albumName)
        dest.writeString(thumbnailUrl)
        dest.writeInt(durationSec)
        dest.writeString(provider)
        dest.writeString(sourceId)
        dest.writeStringList(moodTags)
        dest.writeString(whyReason)
        // Presence flag followed by the value
        if (year == null) {
            // For example, year 1999 writes 1 and then 1999, while null writes only 0. The reader
            // reads one int and reads a second only if the first is nonzero.
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(year)
        }
        dest.writeString(languageCode)
        dest.writeString(contentType)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<AudioTrack> {
        /**
         * The !! on non-null fields throws if the parcel holds null at that position.
         */
        override fun createFromParcel(parcel: Parcel): AudioTrack = AudioTrack(
            id           = parcel.readString()!!,
            title        = parcel.readString()!!,
            artistName   = parcel.readString()!!,
            albumName    = parcel.readString(),
            thumbnailUrl = parcel.readString()!!,
            durationSec  = parcel.readInt(),
            provider     = parcel.readString()!!,
            sourceId     = parcel.readString()!!,
            moodTags     = parcel.createStringArrayList()!!,
            whyReason    = parcel.readString(),
            year         = if (parcel.readInt() == 0) null else parcel.readInt(),
            languageCode = parcel.readString(),
            contentType  = parcel.readString()!!,
        )

        override fun newArray(size: Int): Array<AudioTrack?> = arrayOfNulls(size)
    }

    companion object {
        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrack> = Creator()
    }
}
