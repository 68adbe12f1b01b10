/*
 * Names the three phases of binding: binding, not bound, and unbinding.
 */
package com.example.dymestyandroid.ui

enum class BindingState {
    IsBinding,
    NotBinding,
    Unbinding,
}
