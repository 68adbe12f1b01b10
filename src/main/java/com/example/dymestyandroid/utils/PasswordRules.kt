/*
 * Checks a password locally: length 8 to 20, no whitespace, at least one ASCII letter and one
 * ASCII digit; non-ASCII letters are allowed but never count as the letter.
 */
package com.example.dymestyandroid.utils

/**
 * 设置/重置密码时的本地规则（与 auth_password_rule_message 文案一致）：
 * 8–20 位，至少包含一个字母和一个数字，不含空白字符。
 */
object PasswordRules {
    private const val MIN_LENGTH = 8
    private const val MAX_LENGTH = 20

    fun meetsSetPasswordRules(password: String): Boolean =
        password.length in MIN_LENGTH..MAX_LENGTH &&
            password.none { it.isWhitespace() } &&
            password.any { it in 'a'..'z' || it in 'A'..'Z' } &&
            password.any { it in '0'..'9' }
}
