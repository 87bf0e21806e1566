/*
 * Gates a WebView chat client behind a device-bound license key. onCreate checks the stored key
 * against machineCode and either opens chat or clears the key and shows the activation screen.
 * showChat builds the WebView and routes page file pickers through startActivityForResult, so
 * onActivityResult can answer the pending fileCallback. It also hands page downloads to the system
 * DownloadManager and records their ids in LocalStore. Toolbar buttons open dialogs listing those
 * downloads and saved account pages, and every screen is built in code by the column, label and
 * button helpers.
 */
package com.zaltelio.doubao

import android.app.*
import android.app.DownloadManager.*
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.*
import android.widget.*

import java.security.MessageDigest
import java.util.UUID

private const val DOUBAO_URL = "https://www.doubao.com/chat"

private const val INK = "#10110E"

private const val PAPER = "#F7F7F0"

private const val LIME = "#C8FF16"

/**
 * Shared by the file-chooser launch and onActivityResult; results that carry any other request
 * code are ignored.
 */
private const val FILE_CHOOSER_REQUEST = 2308

// Device code: first 20 hex chars of SHA-256(androidId:packageName), grouped as XXXXX-XXXXX-XXXXX-XXXXX
private fun machineCode(context: Context): String {
    // When ANDROID_ID is null, every such device running this package gets the same code.
    val base = (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown") +
        ":" + context.packageName
    val digest = MessageDigest.getInstance("SHA-256").digest(base.toByteArray(Charsets.UTF_8))
    // The hex is uppercase so it equals the license's uppercased machine field.
    return digest.joinToString("") { "%02X".format(it) }.take(20).chunked(5).joinToString("-")
}

class MainActivity : Activity() {
    private val store by lazy { LocalStore(this) }
    /**
     * This stays null until showChat runs, so the back handler and account dialog do nothing with
     * it on the license screen; it is public so tests can reach it.
     */
    var web: WebView? = null
    /**
     * Holds the page's pending chooser callback from onShowFileChooser until onActivityResult
     * answers it; only one is kept, so a second chooser replaces the first.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = store.licenseKey()
        val result = LicenseVerifier.verify(key, machineCode(this))
        // showChat returns Unit, so this return ends onCreate before the license path runs.
        if (result.valid) return showChat()
        // The key is cleared once it fails, so it must be typed again. An empty stored key gets an
        // empty message, so a first start shows no error, while a stored key that stopped
        // verifying shows its reason.
        store.clearLicense()
        showLicense(if (key.isEmpty()) "" else result.reason)
    }

    private fun showLicense(reason: String) {
        val field = EditText(this).apply { hint = "授权码" }
        val message = label(reason)
        val activate = button("激活") {
            // The typed key is checked against the same machine code shown on screen, and only a
            // valid key is saved, so the next start opens chat directly.
            val result = LicenseVerifier.verify(field.text.toString(), machineCode(this))
            if (!result.valid) message.text = result.reason else {
                store.saveLicense(field.text.toString())
                showChat()
            }
        }
        // Selectable so the machine code can be copied out of the screen.
        val code = label(machineCode(this)).apply { setTextIsSelectable(true) }
        val image = ImageView(this).apply { setImageResource(R.drawable.xianyu_purchase_qr) }
        setContentView(ScrollView(this).apply { addView(column(code, image, field, activate, message)) })
    }

    fun showChat() {
        // Each call builds a new WebView and replaces the content view, dropping any earlier page
        // and its history.
        val webView = WebView(this).also { web = it }
        with(webView.settings) { javaScriptEnabled = true; domStorageEnabled = true }
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to other apps.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // Returning true tells the page an answer will come later, which onActivityResult
                // supplies under FILE_CHOOSER_REQUEST.
                fileCallback = callback
                startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST)
                return true
            }
        }
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // The page's cookies and user agent are copied onto the request, so the
            // DownloadManager fetch carries the WebView's session; the file goes to the public
            // Downloads folder under the guessed name.
            val request = Request(Uri.parse(url)).setTitle(name)
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            // enqueue returns the download id, which is all LocalStore keeps; title and status are
            // read back from DownloadManager later.
            store.addDownload(downloads().enqueue(request))
            toast("开始下载 $name")
        }
        val bar = LinearLayout(this).apply { setBackgroundColor(Color.parseColor(INK)) }
        bar.addView(button("下载") { showDownloads() })
        bar.addView(button("账号") { showAccounts() })
        setContentView(column(bar, webView))
        // Height 0 with weight 1 makes the WebView fill the space the toolbar leaves in the
        // vertical column.
        webView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        webView.loadUrl(DOUBAO_URL)
    }

    private fun showDownloads() {
        // Ids whose DownloadManager row is gone yield null and are dropped, so only downloads the
        // system still knows are listed.
        val lines = store.downloadIds().mapNotNull { id ->
            downloads().query(Query().setFilterById(id)).use {
                // Any status but STATUS_SUCCESSFUL, failed or pending alike, gets the not-done
                // suffix.
                if (!it.moveToFirst()) null else it.getString(it.getColumnIndexOrThrow(COLUMN_TITLE)) +
                    if (it.getInt(it.getColumnIndexOrThrow(COLUMN_STATUS)) == STATUS_SUCCESSFUL) " 已完成" else " 未完成"
            }
        }
        if (lines.isEmpty()) toast("暂无下载") else AlertDialog.Builder(this).setTitle("下载").setItems(lines.toTypedArray(), null).show()
    }

    private fun showAccounts() {
        val accounts = store.accounts()
        val name = EditText(this).apply { hint = "账号名称" }
        // The accounts list is captured when the dialog opens and clicks index into that snapshot,
        // which is why the dialog is dismissed after a delete.
        val dialog = AlertDialog.Builder(this).setTitle("账号").setView(name)
            .setItems(accounts.map { it.name }.toTypedArray()) { _, which -> web?.loadUrl(accounts[which].url) }
            .setPositiveButton("保存当前页面") { _, _ ->
                if (name.text.isBlank()) toast("请输入账号名称")
                else store.addAccount(Account(UUID.randomUUID().toString(), name.text.toString().trim(), web?.url.orEmpty()))
            }.show()
        dialog.listView.setOnItemLongClickListener { _, _, which, _ ->
            store.deleteAccount(accounts[which].id)
            dialog.dismiss()
            // Returning true consumes the long press, so the item click that would load the
            // deleted account does not also fire.
            true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST) return
        // A cancelled result or one without data passes null, meaning no file was chosen; only the
        // single data Uri is forwarded.
        fileCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        // Clearing the callback keeps a later result from answering the same chooser twice.
        fileCallback = null
    }

    override fun onBackPressed() {
        if (web?.canGoBack() == true) web?.goBack() else super.onBackPressed()
    }

    private fun downloads() = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Views are stacked in argument order, so the first argument is at the top.
     */
    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.parseColor(PAPER))
        views.forEach(::addView)
    }

    private fun label(text: String) = TextView(this).apply { this.text = text; setTextColor(Color.parseColor(INK)) }

    private fun button(text: String, onClick: View.OnClickListener) = Button(this).apply {
        this.text = text
        setTextColor(Color.parseColor(INK))
        setBackgroundColor(Color.parseColor(LIME))
        setOnClickListener(onClick)
    }
}
