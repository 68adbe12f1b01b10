/*
 * Checks one string field against configured rules and returns the first error message, or null
 * when the value passes. validate runs its checks in a fixed order: required, then the blank skip,
 * min length, max length and finally the type-specific rule. A value that breaks several rules
 * reports only the earliest one. When customErrorMessage is set, it replaces every default
 * message.
 */
package com.example.dymestyandroid.ui.components.common

import java.util.regex.Pattern

/**
 * 字段验证器配置
 */
data class FieldValidator(
    val type: ValidationType = ValidationType.NONE,
    val customPattern: java.util.regex.Pattern? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val required: Boolean = false,
    val customErrorMessage: String? = null
) {
    fun validate(value: String): String? {
        // 检查必填
        if (required && value.isBlank()) {
            return customErrorMessage ?: "此字段为必填项"
        }

        // Blank values that are not required skip all later checks, so minLength and type rules
        // never reject empty input.
        if (value.isBlank()) {
            return null // 非必填且为空时不验证
        }

        // 检查最小长度
        if (minLength != null && value.length < minLength) {
            return customErrorMessage ?: "至少需要 ${minLength} 个字符"
        }

        // 检查最大长度
        if (maxLength != null && value.length > maxLength) {
            return customErrorMessage ?: "最多允许 ${maxLength} 个字符"
        }

        // 检查类型
        when (type) {
            ValidationType.EMAIL -> {
                val emailPattern = Pattern.compile(
                    "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"
                )
                if (!emailPattern.matcher(value).matches()) {
                    return customErrorMessage ?: "请输入有效的邮箱地址"
                }
            }
            ValidationType.PHONE -> {
                val phonePattern = Pattern.compile("^[+]?[0-9]{10,15}$")
                // Spaces and hyphens are removed before matching, so "138-0013-8000" becomes 11
                // digits and passes the 10 to 15 digit rule.
                if (!phonePattern.matcher(value.replace(" ", "").replace("-", "")).matches()) {
                    return customErrorMessage ?: "请输入有效的电话号码"
                }
            }
            ValidationType.PASSWORD -> {
                // This 6-character floor applies on top of any minLength, so with minLength 4 a
                // 5-character password still fails here.
                if (value.length < 6) {
                    return customErrorMessage ?: "密码至少需要 6 个字符"
                }
            }
            ValidationType.URL -> {
                val urlPattern = Pattern.compile(
                    "^(https?://)?([\\da-z.-]+)\\.([a-z.]{2,6})([/\\w .-]*)/?$"
                )
                if (!urlPattern.matcher(value).matches()) {
                    return customErrorMessage ?: "请输入有效的 URL"
                }
            }
            ValidationType.CUSTOM -> {
                // With no customPattern, CUSTOM accepts any non-blank value that passed the length
                // checks.
                if (customPattern != null && !customPattern.matcher(value).matches()) {
                    return customErrorMessage ?: "输入格式不正确"
                }
            }
            ValidationType.NONE -> return null
        }

        return null
    }
}
