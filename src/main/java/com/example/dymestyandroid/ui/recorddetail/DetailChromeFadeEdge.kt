/*
 * Declares the two edges, bottom and top, that a detail chrome fade can use.
 */
package com.example.dymestyandroid.ui.recorddetail

enum class DetailChromeFadeEdge {
    Bottom,
    Top,
}
