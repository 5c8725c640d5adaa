/*
 * Robolectric tests that drive the real MainActivity through its views: views walks the tree from
 * the content root without entering spinners, and buttons, field and texts find views by label,
 * hint or shown text. Saves run on Room's threads, so each step uses waitUntil to idle the main
 * looper until the expected text appears. texts leaves out buttons and edit fields, so it holds
 * row headings and details, the picked-image label and the settings text.
 */
package kr.co.ixrario.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kr.co.ixrario.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through create, start and resume.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The content's views, without the choices inside the spinners. */
    private fun views(root: View = activity.findViewById<View>(android.R.id.content)!!): List<View> =
        listOf(root) + ((root as? ViewGroup)?.takeIf { it !is Spinner }?.let { group ->
            (0 until group.childCount).flatMap { views(group.getChildAt(it)) }
        } ?: emptyList())

    private fun buttons(label: String) = views().filterIsInstance<Button>().filter { it.text == label && it.isShown }

    private fun field(hint: String) = views().filterIsInstance<EditText>().single { it.hint == hint }

    private fun texts() = views().filter { it is TextView && it !is Button && it !is EditText && it.isShown }
        .map { (it as TextView).text.toString() }

    /**
     * Tabs come first in the tree, so index 0 is the tab and index 1 the row's move button with
     * the same label.
     */
    private fun tap(label: String, index: Int = 0) = buttons(label)[index].performClick()

    private fun save(title: String) {
        field("제목").setText(title)
        tap("저장")
        waitUntil { title in texts() }
    }

    @Test
    fun startsWithTheTabsAndTheInbox() {
        Destination.entries.forEach { assertEquals(1, buttons(it.label).size) }
        assertTrue(field("검색").isShown)
        // Only the empty picked label shows: no rows yet and settings hidden.
        assertEquals(listOf(""), texts())
    }

    @Test
    fun savingByHandShowsTheNewRowAndClearsTheForm() {
        field("URL").setText("youtube.com/watch?v=1")
        save("볼 영상")
        assertTrue("VIDEO\nhttps://youtube.com/watch?v=1" in texts())
        assertEquals("", field("제목").text.toString())
    }

    @Test
    fun aPickedNonImageShowsTheErrorAndSavesNothing() {
        tap("이미지 추가")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val file = File(activity.cacheDir, "notes.txt").apply { writeText("text") }
        // The result carries a file URI in data only, taking the single-URI branch.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue("이미지 1개" in texts())

        field("제목").setText("메모")
        tap("저장")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("이미지 파일만 저장할 수 있습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse("메모" in texts())
    }

    @Test
    fun searchFiltersTheRows() {
        save("사과")
        save("바나나")
        field("검색").setText("사")
        waitUntil { "바나나" !in texts() }
        assertTrue("사과" in texts())
    }

    @Test
    fun rowActionsFavouriteMoveAndDelete() {
        save("할 일")
        tap("즐겨찾기")
        waitUntil { "★ 할 일" in texts() }
        tap("보관함", index = 1)
        waitUntil { "★ 할 일" !in texts() }

        tap("보관함")
        waitUntil { "★ 할 일" in texts() }
        tap("완료함", index = 1)
        waitUntil { "★ 할 일" !in texts() }
        tap("완료함")
        waitUntil { "★ 할 일" in texts() }
        tap("삭제")
        waitUntil { "★ 할 일" !in texts() }
    }

    @Test
    fun settingsTabOpensItsPage() {
        tap("설정")
        // Only the settings text remains; the library and its picked label are hidden.
        assertEquals(listOf("설정"), texts())
        assertFalse(field("검색").isShown)
    }
}
