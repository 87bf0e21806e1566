/*
 * Checks an offline license string against an embedded Ed25519 public key and the device's machine
 * code. verify decodes and validates the JSON payload, checks the signature, then compares the
 * bound machine, returning a LicenseResult whose reason names the first failing step.
 */
package com.zaltelio.doubao

import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

object LicenseVerifier {
    private const val PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMCowBQYDK2VwAyEAmHFCrKQALBViRMTv+ptnbfpGYAmcvHy7IfrZEy9qFMw=\n-----END PUBLIC KEY-----"

    // License format: "dj1.<base64url JSON payload>.<base64url Ed25519 signature of the payload segment>"
    fun verify(value: String, currentMachineCode: String): LicenseResult {
        // Surrounding whitespace from pasting is tolerated, but any extra dot gives more than
        // three parts and fails here.
        val parts = value.trim().split('.')
        if (parts.size != 3 || parts[0] != "dj1") return LicenseResult(false, "授权码格式不正确，请复制完整授权码")
        return try {
            val payload = JSONObject(String(urlDecode(parts[1]), Charsets.UTF_8))
            // optInt yields 0 when v is missing or non-numeric, so such payloads fail here.
            if (payload.optInt("v") != 1 || payload.optString("id").isBlank()) return LicenseResult(false, "授权码内容无效")
            val machine = payload.optString("m").uppercase()
            // Uppercasing first accepts lowercase hex, e.g. "1a2b3-c4d5e-6f701-23456" passes as
            // four groups of five.
            if (!machine.matches(Regex("[A-F0-9]{5}(?:-[A-F0-9]{5}){3}"))) return LicenseResult(false, "授权码机器码无效")
            if (!verifySignature(parts[1], parts[2])) return LicenseResult(false, "授权码签名无效，请勿修改授权码内容")
            // Exact string comparison, so the caller must pass the machine code uppercase and
            // hyphenated.
            if (machine != currentMachineCode) return LicenseResult(false, "该授权码绑定机器 $machine，与当前设备不匹配")
            LicenseResult(true)
        } catch (error: IllegalArgumentException) {
            LicenseResult(false, "授权码格式不正确，请重新复制完整授权码")
        } catch (error: Exception) {
            LicenseResult(false, "授权码验签失败，请升级客户端后重试")
        }
    }

    private fun verifySignature(payloadSegment: String, signatureSegment: String): Boolean {
        // Strips the PEM header, footer and whitespace before standard Base64 decoding.
        val decoded = Base64.getDecoder().decode(PUBLIC_KEY.replace(Regex("-----.*?-----|\\s"), ""))
        require(decoded.size >= 32) { "Invalid Ed25519 public key" }
        val verifier = Ed25519Signer()
        // The raw key is the last 32 bytes of the encoded public key
        verifier.init(false, Ed25519PublicKeyParameters(decoded, decoded.size - 32))
        val payload = payloadSegment.toByteArray(Charsets.UTF_8)
        verifier.update(payload, 0, payload.size)
        // The signature covers the payload segment's text as received, not the decoded JSON.
        return verifier.verifySignature(urlDecode(signatureSegment))
    }

    private fun urlDecode(value: String): ByteArray {
        require(value.matches(Regex("[A-Za-z0-9_-]+"))) { "Invalid Base64URL value" }
        // Restores padding to a multiple of four: length 10 gets two '=', length 8 gets none.
        return Base64.getUrlDecoder().decode(value + "=".repeat((4 - value.length % 4) % 4))
    }
}
