/*
 * Declares an empty public class named Toast with no members.
 */
package com.example.dymestyandroid.ui

class Toast
