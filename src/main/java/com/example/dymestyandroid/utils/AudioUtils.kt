/*
 * Declares an empty utility class with no members or behavior.
 */
package com.example.dymestyandroid.utils

class AudioUtils { }
