/*
 * Two fixed roles, User and Ai; exhaustive when-expressions must cover both.
 */
package com.example.dymestyandroid.ui

enum class Role { User, Ai }
