/*
 * True only for a non-null value strictly above zero, so null and zero both give false.
 */
package com.example.dymestyandroid.ui.recorddetail

private fun isPositiveIndex(value: Int?) = value != null && value > 0
