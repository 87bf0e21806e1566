/*
 * Value record for one account, persisted as JSON by LocalStore.
 */
package com.zaltelio.doubao

data class Account(val id: String, val name: String, val url: String)
