/*
 * Room database over the items, attachments and saved_links tables, with enum columns stored
 * through Converters; MIGRATION_1_2 carries version 1 files to version 2 while keeping their rows.
 */
package kr.co.ixrario.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ItemEntity::class, AttachmentEntity::class, SavedLinkEntity::class],
    version = 2,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class NotNowDatabase : RoomDatabase() {
    abstract fun itemDao(): ItemDao

    companion object {
        /** Version 2 adds the source package to items and the saved_links table. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so rows already present read it as null.
                db.execSQL("ALTER TABLE items ADD COLUMN sourcePackageName TEXT")
                // This DDL and the index below must match what Room derives from SavedLinkEntity,
                // or Room's schema check fails when the migrated file is opened.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `saved_links` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`itemId` INTEGER NOT NULL, `url` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                        "`captureMethod` TEXT NOT NULL, FOREIGN KEY(`itemId`) REFERENCES `items`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_links_itemId` ON `saved_links` (`itemId`)")
            }
        }
    }
}
