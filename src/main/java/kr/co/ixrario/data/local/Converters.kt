/*
 * Room type converters that store five domain enums as their constant names in text columns and
 * read them back by name.
 */
package kr.co.ixrario.data.local

import androidx.room.TypeConverter
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.UrlCaptureMethod

class Converters {
    /**
     * Storing the name rather than the ordinal means reordering constants leaves existing rows
     * readable.
     */
    @TypeConverter
    fun categoryToString(value: ContentCategory): String = value.name

    /**
     * valueOf throws IllegalArgumentException when a stored string matches no constant, so
     * renaming or removing a constant makes older rows fail to load; the same holds for every
     * string-to-enum converter here.
     */
    @TypeConverter
    fun stringToCategory(value: String): ContentCategory = ContentCategory.valueOf(value)

    @TypeConverter
    fun statusToString(value: ItemStatus): String = value.name

    @TypeConverter
    fun stringToStatus(value: String): ItemStatus = ItemStatus.valueOf(value)

    @TypeConverter
    fun purposeToString(value: SavePurpose): String = value.name

    @TypeConverter
    fun stringToPurpose(value: String): SavePurpose = SavePurpose.valueOf(value)

    @TypeConverter
    fun linkKindToString(value: LinkKind): String = value.name

    @TypeConverter
    fun stringToLinkKind(value: String): LinkKind = LinkKind.valueOf(value)

    @TypeConverter
    fun captureMethodToString(value: UrlCaptureMethod): String = value.name

    @TypeConverter
    fun stringToCaptureMethod(value: String): UrlCaptureMethod = UrlCaptureMethod.valueOf(value)
}
