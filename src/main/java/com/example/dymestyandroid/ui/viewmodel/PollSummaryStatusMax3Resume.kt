package com.example.dymestyandroid.ui.viewmodel
