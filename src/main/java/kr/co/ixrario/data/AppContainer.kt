/*
 * Builds the Room database when constructed and wires its DAO, an attachment store and the
 * classifier into one offline repository, which callers reach through ItemRepository.
 */
package kr.co.ixrario.data

import android.content.Context
import androidx.room.Room
import kr.co.ixrario.data.local.NotNowDatabase
import kr.co.ixrario.data.storage.AttachmentStore
import kr.co.ixrario.domain.ContentClassifier

class AppContainer(context: Context) {
    private val database = Room.databaseBuilder(context, NotNowDatabase::class.java, "not-now.db")
        .addMigrations(NotNowDatabase.MIGRATION_1_2)
        .build()

    val repository: ItemRepository = OfflineItemRepository(
        dao = database.itemDao(),
        attachmentStore = AttachmentStore(context),
        classifier = ContentClassifier
    )
}
