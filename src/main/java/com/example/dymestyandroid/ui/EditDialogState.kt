/*
 * Lists the edit dialog modes: content, name, or None.
 */
package com.example.dymestyandroid.ui

enum class EditDialogState {
    EditContent,
    Name,
    None,
}
