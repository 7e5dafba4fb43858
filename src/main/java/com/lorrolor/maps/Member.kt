/*
 * A member record whose admin status depends only on role equalling "admin".
 */
package com.lorrolor.maps

data class Member(
    val email: String,
    val name: String,
    val role: String,
    val avatar: String
) {
    val isAdmin get() = role == "admin"
}
