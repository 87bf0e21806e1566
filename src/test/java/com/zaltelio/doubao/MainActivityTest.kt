/*
 * Drives MainActivity under Robolectric, covering the license screen, the chat WebView, file
 * upload, downloads, saved accounts, LicenseVerifier reasons and LocalStore parsing. The lazy
 * activity is created on first use, and web calls showChat on it directly, so chat tests skip
 * activation. tap clicks either a visible view containing the text or, given null, the latest
 * dialog's positive button, then idles the main looper so posted work runs before asserting. store
 * is rebuilt on every access so it reads what the activity wrote.
 */
package com.zaltelio.doubao

import android.app.*
import android.content.*
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.*
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store get() = LocalStore(app)
    private val url = "https://www.doubao.com/chat"
    private val activity by lazy { Robolectric.setupActivity(MainActivity::class.java) }
    private val web by lazy { activity.showChat(); activity.web!! }
    // Fetched on each access, so after another tap it refers to the newest dialog.
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun shown(text: String) = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    private fun tap(text: String?) {
        if (text == null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() else shown(text)[0].performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Builds dj1.<payload>.<signature>, with the payload as unpadded base64url and a signature of
    // 86 base64url characters, which decode to 64 bytes.
    private fun key(payload: String) = "dj1.${Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())}.${"s".repeat(86)}"

    @Test
    fun firstStartShowsLicenseScreen() {
        // The machine code label must be the only view containing a dash, with 20 hex digits plus
        // three dashes giving length 23.
        assertTrue(shown("-").single().let { it is TextView && it.isTextSelectable && it.length() == 23 })
    }

    @Test
    fun activateShowsReasonAndStoresNothing() {
        // With the field empty, activate must show exactly one reason and save nothing.
        tap("激活")
        assertTrue(shown("请复制完整授权码").size == 1 && store.licenseKey() == "")
    }

    @Test
    fun laterStartClearsInvalidStoredKey() {
        // The key is stored before the activity is first touched, so onCreate sees it, rejects the
        // empty JSON payload and clears it.
        store.saveLicense(key("{}"))
        assertTrue(shown("授权码内容无效").size == 1 && store.licenseKey() == "")
    }

    @Test
    fun chatPageLoadsAndBackWalksHistory() {
        assertTrue(web.url == url && web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        // false means the WebView loads the chat URL itself rather than handing it elsewhere.
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(web, url))
        // With two history entries the first back press goes back; the second finds no history and
        // finishes the activity.
        repeat(2) { shadowOf(web).pushEntryToHistory(url) }
        activity.onBackPressed()
        assertTrue(shadowOf(web).goBackInvocations == 1 && !activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadHandsChosenFileToPage() {
        val chosen = ArrayList<Uri>()
        web.webChromeClient!!.onShowFileChooser(web, { chosen += it }, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = null
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val started = shadowOf(activity).nextStartedActivityForResult
        // 2308 is FILE_CHOOSER_REQUEST, so the result delivered under it reaches onActivityResult,
        // which passes Uri.EMPTY to the callback.
        assertEquals(2308, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.EMPTY))
        assertEquals(listOf(Uri.EMPTY), chosen)
    }

    @Test
    fun downloadIsRecordedAndListed() {
        val listener = shadowOf(web).downloadListener
        tap("下载")
        assertEquals("暂无下载", ShadowToast.getTextOfLatestToast())
        // With no content disposition or MIME type, the name a.pdf comes from the URL; the
        // download never completes here, so it lists as not done.
        listener.onDownloadStart("$url/a.pdf", "", "", "", 1)
        tap("下载")
        assertEquals("a.pdf 未完成", dialog.listView.adapter.getItem(0))
    }

    @Test
    fun accountsSaveOpenAndDelete() {
        // Saving from /9 gives the account a URL distinct from the plain chat URL it is reopened
        // from.
        web.loadUrl("$url/9")
        tap("账号")
        // The first save has an empty name, so only the toast appears and nothing is stored.
        tap(null)
        assertEquals("请输入账号名称", ShadowToast.getTextOfLatestToast())
        tap("账号")
        (dialog.currentFocus as EditText).setText("工作")
        tap(null)
        web.loadUrl(url)
        tap("账号")
        dialog.listView.performItemClick(null, 0, 0)
        assertEquals("$url/9", web.url)
        tap("账号")
        // Long-pressing the first row deletes that account, leaving the store empty.
        dialog.listView.onItemLongClickListener.onItemLongClick(null, null, 0, 0)
        assertTrue(store.accounts().isEmpty())
    }

    @Test
    fun verifierGivesEachFaultItsReason() {
        val code = "AAAAA-BBBBB-CCCCC-DDDDD"
        // Each key must map to a different non-empty reason; removing "" from the set makes a
        // blank reason fail the count of six.
        val keys = listOf("", key("""{"v":1}"""), key("""{"v":1,"id":"x","m":"A"}"""), key("""{"v":1,"id":"x","m":"$code"}"""), "dj1.+.c", key("[]"))
        assertEquals(6, (keys.map { LicenseVerifier.verify(it, code).reason }.toSet() - "").size)
    }

    @Test
    fun storeRules() {
        // An entry missing its fields must be skipped rather than throw, so accounts comes back
        // empty.
        app.getSharedPreferences("zaltelio_doubao", Context.MODE_PRIVATE).edit().putString("accounts", "[{}]").commit()
        assertTrue(store.accounts().isEmpty())
        // Adding 7 twice stores it once and keeps insertion order.
        listOf(5L, 7L, 7L).forEach(store::addDownload)
        assertEquals(listOf(5L, 7L), store.downloadIds())
    }
}
