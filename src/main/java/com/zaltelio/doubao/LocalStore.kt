/*
 * Keeps the license string, saved accounts and download ids in one private SharedPreferences file.
 * Accounts are stored as a JSON array string and downloads as comma-joined numbers. Each mutator
 * reads the current list, changes it and writes it back with apply().
 */
package com.zaltelio.doubao

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) {
    private val prefs = context.getSharedPreferences("zaltelio_doubao", Context.MODE_PRIVATE)

    fun licenseKey(): String = prefs.getString("license_key", "").orEmpty()

    fun saveLicense(value: String) {
        prefs.edit().putString("license_key", value).apply()
    }

    fun clearLicense() {
        prefs.edit().remove("license_key").apply()
    }

    /**
     * Unparsable JSON or a missing field yields an empty list instead of throwing.
     */
    fun accounts(): List<Account> = runCatching {
        val rows = JSONArray(prefs.getString("accounts", "[]"))
        List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            Account(row.getString("id"), row.getString("name"), row.getString("url"))
        }
    }.getOrDefault(emptyList())

    fun addAccount(account: Account) {
        // No duplicate-id check; deleteAccount removes every entry with that id.
        saveAccounts(accounts() + account)
    }

    fun deleteAccount(id: String) {
        saveAccounts(accounts().filterNot { it.id == id })
    }

    private fun saveAccounts(items: List<Account>) {
        val json = JSONArray()
        items.forEach { item ->
            json.put(JSONObject().put("id", item.id).put("name", item.name).put("url", item.url))
        }
        prefs.edit().putString("accounts", json.toString()).apply()
    }

    fun addDownload(id: Long) {
        // distinct keeps first-seen order, so "3,5" plus 3 stays "3,5".
        prefs.edit().putString("downloads", (downloadIds() + id).distinct().joinToString(",")).apply()
    }

    /**
     * An empty string splits to one blank item, which toLongOrNull drops, giving an empty list.
     */
    fun downloadIds(): List<Long> = prefs.getString("downloads", "")!!
        .split(',')
        .mapNotNull { it.toLongOrNull() }
}
