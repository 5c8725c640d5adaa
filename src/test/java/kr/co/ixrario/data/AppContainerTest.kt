/*
 * Robolectric tests that drive ItemRepository, built by AppContainer over the real database file
 * and files directory, through capturing, adding, searching, moving, deleting and migrating. inbox
 * takes the first emission of observe, so it reflects the database at the moment of the call.
 * attachments lists the files under filesDir/attachments so tests can check that files come and go
 * with their rows. SharedFiles serves cache files by content URI so image copying and type checks
 * run against content URIs.
 */
package kr.co.ixrario.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.room.Room
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.co.ixrario.data.local.NotNowDatabase
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.LinkKind
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.UrlCaptureMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * list() gives null when the folder does not exist, and orEmpty turns that into an empty set.
     */
    private val attachments get() = File(context.filesDir, "attachments").list().orEmpty().toSet()

    private fun inbox(repository: ItemRepository, query: String = "") =
        runBlocking { repository.observe(ItemStatus.INBOX, query).first() }

    /**
     * The null fourth argument is the category, so the repository classifies each item.
     */
    private fun newItem(
        title: String? = null,
        note: String = "",
        url: String? = null,
        images: List<Uri> = emptyList(),
        extraUrls: List<String> = emptyList(),
    ) = NewItem(title, note, url, null, SavePurpose.VIEW_LATER, images, extraUrls = extraUrls)

    /**
     * The first capture's URLs reduce to two links: the bare one gains https and then duplicates
     * the second, so it is kept once, and the ftp URL is dropped. That item has no title, is
     * classified VIDEO from its links, keeps capturedAt 1000 as createdAt and stores one JPEG plus
     * a thumbnail.
     */
    @Test
    fun capturedScreenIsSavedWithItsImageAndVisibleUrls() = runBlocking {
        val repository = AppContainer(context).repository
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        val urls = listOf("youtube.com/watch?v=1", "https://youtube.com/watch?v=1", "ftp://x.com", "https://a.com")
        repository.addCapturedScreen(CapturedItem(bitmap, "com.example.browser", urls, capturedAt = 1_000))
        repository.addCapturedScreen(CapturedItem(bitmap, null, emptyList(), capturedAt = 2_000))

        // Destructuring relies on newest-first order: the capture at 2000 comes before the one at
        // 1000.
        val (blank, withUrls) = inbox(repository)
        // A capture with no URLs and no package gets this fixed title.
        assertEquals("화면 저장", blank.title)
        assertNull(withUrls.title)
        assertEquals(ContentCategory.VIDEO, withUrls.category)
        assertEquals(1_000L, withUrls.createdAt)
        assertEquals("com.example.browser", withUrls.sourcePackageName)
        assertEquals(listOf("https://youtube.com/watch?v=1", "https://a.com"), withUrls.links.map { it.url })
        assertTrue(withUrls.links.all { it.kind == LinkKind.EMBEDDED && it.captureMethod == UrlCaptureMethod.ACCESSIBILITY })
        val image = withUrls.attachments.single()
        assertEquals("image/jpeg", image.mimeType)
        assertTrue(File(context.filesDir, image.relativePath).length() > 0)
        assertTrue(File(context.filesDir, image.thumbnailRelativePath!!).exists())
    }

    /**
     * Writes a version 1 file by hand as not-now.db, the name the delete test also opens with
     * Room, so opening the repository must run MIGRATION_1_2 and keep the item, its flag and its
     * attachment.
     */
    @Test
    fun olderDatabaseIsMigratedAndKeepsItsItems() {
        val file = context.getDatabasePath("not-now.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT, note TEXT NOT NULL, originalUrl TEXT, category TEXT NOT NULL, purpose TEXT NOT NULL, status TEXT NOT NULL, favorite INTEGER NOT NULL, permanentlyKept INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, itemId INTEGER NOT NULL, relativePath TEXT NOT NULL, mimeType TEXT NOT NULL, fileSize INTEGER NOT NULL, sortOrder INTEGER NOT NULL, thumbnailRelativePath TEXT, FOREIGN KEY(itemId) REFERENCES items(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX index_attachments_itemId ON attachments (itemId)")
            // Positional values: favorite 1, permanentlyKept 0, createdAt and updatedAt both 5.
            db.execSQL("INSERT INTO items VALUES (1, '옛 항목', '', 'https://a.com', 'OTHER', 'VIEW_LATER', 'INBOX', 1, 0, 5, 5)")
            db.execSQL("INSERT INTO attachments VALUES (1, 1, 'attachments/a.jpg', 'image/jpeg', 3, 0, NULL)")
            // Setting the file's user_version to 1 is what makes Room choose the 1 to 2 migration.
            db.version = 1
        }

        val item = inbox(AppContainer(context).repository).single()
        assertEquals("옛 항목", item.title)
        assertTrue(item.favorite)
        assertEquals("attachments/a.jpg", item.attachments.single().relativePath)
        assertNull(item.sourcePackageName)
    }

    @Test
    fun addCleansTheInputAndListsTheLinks() = runBlocking {
        val repository = AppContainer(context).repository
        repository.add(
            NewItem(
                title = "  제목  ",
                note = " 참고 https://a.com/post/1, https://coupang.com/products/1 ",
                originalUrl = " coupang.com/products/1 ",
                category = null,
                purpose = SavePurpose.KEEP_PERMANENTLY,
                imageUris = emptyList(),
                extraUrls = listOf("b.com", "https://a.com/post/1"),
            ),
        )

        val item = inbox(repository).single()
        assertEquals("제목", item.title)
        // The note keeps its URLs; only the outer spaces go.
        assertEquals("참고 https://a.com/post/1, https://coupang.com/products/1", item.note)
        assertEquals("https://coupang.com/products/1", item.originalUrl)
        assertEquals(ContentCategory.SHOPPING, item.category)
        assertTrue(item.permanentlyKept)
        assertEquals(
            listOf(
                LinkKind.ORIGINAL to "https://coupang.com/products/1",
                LinkKind.EMBEDDED to "https://a.com/post/1",
                LinkKind.EMBEDDED to "https://b.com",
            ),
            item.links.map { it.kind to it.url },
        )
    }

    /**
     * Registers SharedFiles under the authority "shared" and writes a real PNG and a text file to
     * the cache, so both content URIs resolve.
     */
    @Test
    fun imagesAreCopiedAndANonImageUndoesTheWholeAdd() = runBlocking {
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared")
        File(context.cacheDir, "photo.png").outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        File(context.cacheDir, "notes.txt").writeText("text")
        val photo = Uri.parse("content://shared/photo.png")
        val repository = AppContainer(context).repository

        repository.add(newItem(title = "사진", images = listOf(photo)))
        val image = inbox(repository).single().attachments.single()
        val saved = attachments
        // Stored paths carry an attachments/ prefix relative to filesDir; without it they must
        // equal the files on disk, so one image leaves exactly an image file and a thumbnail.
        assertEquals(setOf(image.relativePath, image.thumbnailRelativePath).map { it!!.substringAfter('/') }.toSet(), saved)

        // The second add mixes a valid photo with a text file: it must throw, keep no row and
        // leave the folder as before, so the photo copied for it must not remain.
        val error = runCatching {
            repository.add(newItem(title = "실패", images = listOf(photo, Uri.parse("content://shared/notes.txt"))))
        }.exceptionOrNull()
        assertEquals("이미지 파일만 저장할 수 있습니다.", error?.message)
        assertEquals(listOf("사진"), inbox(repository).map { it.title })
        assertEquals(saved, attachments)
    }

    /**
     * Thread.sleep(2) spaces the creation times so newest-first order is strict, and add returns
     * each new id.
     */
    @Test
    fun observeFiltersByStatusAndQueryNewestFirst() = runBlocking {
        val repository = AppContainer(context).repository
        val ids = listOf(
            newItem(title = "Alpha"),
            newItem(note = "메모 alpha"),
            newItem(url = "alpha.com"),
            newItem(title = "링크", extraUrls = listOf("https://x.com/alpha")),
            newItem(title = "beta"),
            newItem(title = "archived alpha"),
        ).map { Thread.sleep(2); repository.add(it) }
        repository.move(ids.last(), ItemStatus.ARCHIVED)

        // The query " alpha " is trimmed and matches title, note, original URL and link URL
        // regardless of case; beta misses and the archived item has another status, so the first
        // four ids return newest first.
        assertEquals(ids.take(4).reversed(), inbox(repository, " alpha ").map { it.id })
        // An empty query lists all five inbox items.
        assertEquals(ids.take(5).reversed(), inbox(repository).map { it.id })
        val archived = repository.observe(ItemStatus.ARCHIVED, "").first()
        assertEquals(listOf(ids.last()), archived.map { it.id })
    }

    /**
     * Deleting must remove the row, its attachment files and, through a second Room handle on the
     * same file, every attachment and link row for the old id.
     */
    @Test
    fun deleteRemovesRowsAndFiles() = runBlocking {
        val repository = AppContainer(context).repository
        repository.addCapturedScreen(CapturedItem(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null, listOf("a.com")))
        val item = inbox(repository).single()
        repository.delete(item)

        assertTrue(inbox(repository).isEmpty())
        assertTrue(attachments.isEmpty())
        val dao = Room.databaseBuilder(context, NotNowDatabase::class.java, "not-now.db").build().itemDao()
        assertEquals(0, dao.countAttachments(item.id))
        assertEquals(0, dao.countLinks(item.id))
    }

    /** Hands files from the cache folder over as another app would, by content URI. */
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Anything not ending in .png reports text/plain, so notes.txt comes back with a non-image
         * type.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "text/plain"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }
}
