package com.example.dymestyandroid.ui.recorddetail
