/*
 * Holds sign-up fields, with phone and invite code set after construction.
 */
package com.ralbelor.activity

data class RegisterInfo(
	val givenName: String?,
	val surname: String?,
	val username: String?,
	val email: String?,
	val password: String?) {

	var phone: String? = null
	var inviteCode: String? = null
}
