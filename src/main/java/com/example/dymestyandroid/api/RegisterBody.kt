package com.example.dymestyandroid.api

// 注册请求体
data class RegisterBody(

    val email: String,
    val code: String,
    val password: String,
    val deveice: String,
    val version: String
    
)
