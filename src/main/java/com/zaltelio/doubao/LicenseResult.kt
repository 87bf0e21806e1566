/*
 * Outcome of a license check; reason stays empty on success.
 */
package com.zaltelio.doubao

data class LicenseResult(val valid: Boolean, val reason: String = "")
