package com.zaltelio.doubao

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest

private const val DOUBAO_URL = "https://www.doubao.com/chat"

private const val INK = "#10110E"

private const val PAPER = "#F7F7F0"

private const val LIME = "#C8FF16"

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
