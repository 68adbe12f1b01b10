/*
 * Tells creating a template apart from editing, where Edit carries the Template.
 */
package com.example.dymestyandroid.api

// 模板模式：新建 / 编辑
sealed class TemplateMode {
    object Create : TemplateMode()
    data class Edit(val tpl: Template) : TemplateMode()
}
