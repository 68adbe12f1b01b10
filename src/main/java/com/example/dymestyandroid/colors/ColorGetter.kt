/*
 * Holds two named color constants as Long hex literals for shared use.
 */
package com.example.dymestyandroid.colors

object ColorGetter {
    const val Color041E37 = 0xFF041E37
    const val ColorADADAD = 0xFFADADAD
}
