package com.example.dymestyandroid.ui
