/*
 * Builds every view in code and drives them from NotNowViewModel: tab buttons choose a status
 * through statusOf, search text goes to viewModel.search, the add form and picked image URIs go to
 * viewModel.add, and each uiState emission rebuilds the row list in show. The activity owns its
 * MainScope and ViewModelStore itself, so onDestroy must cancel and clear them. Image picking goes
 * through startActivityForResult with PICK_IMAGES, and the chosen URIs wait in imageUris until a
 * save succeeds.
 */
package kr.co.ixrario.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kr.co.ixrario.data.AppContainer
import kr.co.ixrario.domain.ContentCategory
import kr.co.ixrario.domain.ItemStatus
import kr.co.ixrario.domain.SavePurpose
import kr.co.ixrario.domain.SavedItem
import java.io.File

/**
 * The app's one screen, built in code: a tab per Destination, the library of the chosen box with
 * its search field and add form, and the settings page.
 */
class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * A plain Activity is not a ViewModelStoreOwner, so this store is created per activity
     * instance and the view model lives only as long as it does.
     */
    private val store = ViewModelStore()
    private lateinit var viewModel: NotNowViewModel
    private lateinit var library: LinearLayout
    private lateinit var settings: TextView
    private lateinit var rows: LinearLayout
    private lateinit var title: EditText
    private lateinit var note: EditText
    private lateinit var url: EditText
    private lateinit var category: Spinner
    private lateinit var purpose: Spinner
    private lateinit var picked: TextView
    /**
     * Replaced by each pick result and emptied only after a successful save.
     */
    private var imageUris = emptyList<Uri>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = AppContainer(applicationContext)
        viewModel = ViewModelProvider(store, NotNowViewModel.factory(container.repository))[NotNowViewModel::class.java]

        val tabs = LinearLayout(this)
        // Tabs follow Destination declaration order; statusOf's when is exhaustive, so a new entry
        // must get a branch there.
        Destination.entries.forEach { destination -> tabs.addView(button(destination.label) { open(destination) }) }
        val search = field("검색")
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each change sends the whole current text, so clearing the field searches with an
            // empty query.
            override fun afterTextChanged(s: Editable?) = viewModel.search(s.toString())
        })
        title = field("제목")
        note = field("메모")
        url = field("URL")
        // The extra first label shifts every category one place from its ContentCategory index;
        // save undoes the shift.
        category = spinner(listOf("자동 분류") + ContentCategory.entries.map { it.name })
        // Positions match SavePurpose entries directly, so position 0 is VIEW_LATER.
        purpose = spinner(SavePurpose.entries.map { it.name })
        picked = TextView(this)
        rows = vertical()
        library = vertical(
            search, title, note, url, category, purpose,
            button("이미지 추가") {
                // With EXTRA_ALLOW_MULTIPLE the picker may answer in clipData or in data, which
                // onActivityResult handles; a non-image can still come back, and the add then
                // fails with a toast.
                val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                startActivityForResult(intent, PICK_IMAGES)
            },
            picked, button("저장") { save() }, rows
        )
        // Starts hidden so the library shows first.
        settings = TextView(this).apply { text = Destination.SETTINGS.label; visibility = View.GONE }
        setContentView(ScrollView(this).apply { addView(vertical(tabs, library, settings)) })

        // Collects for the activity's lifetime; each emission replaces all rows.
        scope.launch { viewModel.uiState.collect { show(it) } }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, cancellations and empty results keep the previous selection.
        if (requestCode != PICK_IMAGES || resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // Several picks arrive in clipData, for example three URIs for itemCount 3; a single pick
        // may arrive only in data, giving a one-element list, or an empty one if data.data is
        // null.
        imageUris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        picked.text = "이미지 ${imageUris.size}개"
    }

    override fun onDestroy() {
        // Stops the collector first so no state reaches the views while the store clears the view
        // model.
        scope.cancel()
        store.clear()
        super.onDestroy()
    }

    private fun open(destination: Destination) {
        // SETTINGS is the only destination with no status: it hides the library, shows the
        // settings text and leaves the view model's status unchanged.
        val status = statusOf(destination)
        library.visibility = if (status == null) View.GONE else View.VISIBLE
        settings.visibility = if (status == null) View.VISIBLE else View.GONE
        status?.let(viewModel::selectStatus)
    }

    /**
     * Reads the form at tap time. Category position 0 gives index -1, getOrNull returns null and
     * the repository classifies; position 3 gives entries[2]. On failure the form and picked
     * images stay for a retry and the exception message is toasted.
     */
    private fun save() {
        viewModel.add(
            title = title.text.toString(),
            note = note.text.toString(),
            url = url.text.toString(),
            category = ContentCategory.entries.getOrNull(category.selectedItemPosition - 1),
            purpose = SavePurpose.entries[purpose.selectedItemPosition],
            imageUris = imageUris,
        ) { result ->
            result.onSuccess {
                listOf(title, note, url).forEach { it.text.clear() }
                category.setSelection(0)
                purpose.setSelection(0)
                imageUris = emptyList()
                picked.text = ""
            }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Rebuilds every row from scratch; the state's status decides which move buttons each row
     * gets.
     */
    private fun show(state: LibraryUiState) {
        rows.removeAllViews()
        state.items.forEach { item -> rows.addView(row(item, state.status)) }
    }

    private fun row(item: SavedItem, status: ItemStatus): View {
        val heading = TextView(this).apply {
            text = (if (item.favorite) "★ " else "") + (item.title ?: item.originalUrl ?: item.note)
        }
        // Category name, then each link URL on its own line in the order the links arrive, for
        // example "VIDEO" then the URL.
        val details = TextView(this).apply {
            text = (listOf(item.category.name) + item.links.map { it.url }).joinToString("\n")
        }
        val actions = LinearLayout(this)
        actions.addView(button("즐겨찾기") { viewModel.toggleFavorite(item.id) })
        // One move button per status other than the listed one; SETTINGS maps to null and never
        // gives a button, so an inbox row offers ARCHIVE and DONE.
        Destination.entries.forEach { destination ->
            val target = statusOf(destination)
            if (target != null && target != status) {
                actions.addView(button(destination.label) { viewModel.move(item.id, target) })
            }
        }
        // Passes the whole item rather than just its id.
        actions.addView(button("삭제") { viewModel.delete(item) })
        val row = vertical(heading, details)
        // Shows only the first attachment's thumbnail, resolved against filesDir; no thumbnail
        // path or a file that fails to decode adds no image.
        item.attachments.firstOrNull()?.thumbnailRelativePath?.let { path ->
            BitmapFactory.decodeFile(File(filesDir, path).path)?.let { bitmap ->
                row.addView(ImageView(this).apply { setImageBitmap(bitmap) })
            }
        }
        row.addView(actions)
        return row
    }

    private fun statusOf(destination: Destination): ItemStatus? = when (destination) {
        Destination.INBOX -> ItemStatus.INBOX
        Destination.ARCHIVE -> ItemStatus.ARCHIVED
        Destination.DONE -> ItemStatus.COMPLETED
        Destination.SETTINGS -> null
    }

    private fun vertical(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    private fun field(hint: String) = EditText(this).apply { this.hint = hint }

    private fun spinner(labels: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, labels)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private companion object {
        /**
         * Matched in onActivityResult to recognise the image picker's answer.
         */
        const val PICK_IMAGES = 1
    }
}
