/*
 * Wraps Service calls for verification mail, registration, password reset, password login and
 * Google login. Each call runs inside withContext(Dispatchers.IO), is passed through handle(), and
 * succeeds only when the response code is exactly 200. Failures raise different exception types:
 * ApiException for mail, registration and reset, IllegalStateException for password login, and
 * RuntimeException for Google login. Calls that return a User also throw when the response data is
 * null.
 */
package com.example.dymestyandroid.repository

import com.example.dymestyandroid.api.ApiException
import com.example.dymestyandroid.api.LoginBody
import com.example.dymestyandroid.api.OAuthLoginBody
import com.example.dymestyandroid.api.RegisterBody
import com.example.dymestyandroid.api.ResetPwdBody
import com.example.dymestyandroid.api.SendEmailBody
import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.model.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(private val service: Service) {

    suspend fun sendVerificationMail(mail: String, isRegister: Boolean) {
        return withContext(Dispatchers.IO) {
            // The type is 0 for a registration mail and 1 otherwise. On code 200 the call returns
            // nothing.
            val response = service.sendEmail(
                SendEmailBody(
                    target = mail, type = if (isRegister) 0 else 1
                )
            ).handle()
            if (response.code != 200) {
                throw ApiException(response.code, response.message)
            }
        }

    }

    suspend fun register(
        email: String,
        code: String,
        password: String,
        device: String,
        version: String
    ): User = withContext(Dispatchers.IO){
        val response = service.register(
            RegisterBody(
                email = email,
                code = code,
                password = password,
                deveice = device,
                version = version
            )
        ).handle()
        if (response.code != 200) {
            throw ApiException(response.code,response.message)
        }

        // A 200 response with null data still fails, throwing RuntimeException rather than
        // ApiException.
        response.data
            ?: throw RuntimeException("No user data")
    }

    suspend fun resetPassword(email:String,code: String,newPwd: String): Unit = withContext(
        Dispatchers.IO) {
        // The response is only checked for its code; nothing is returned to the caller.
        service.resetPassword(ResetPwdBody(email = email, code = code, newPassword = newPwd))
        .handle().also{
            if (it.code != 200) throw ApiException(it.code,it.message)
        }
    }


suspend fun login(email:String,password: String,deveice: String, version: String) : User = withContext(
    Dispatchers.IO){
    val responze = service.login(LoginBody(
        email = email, password = password, deveice = deveice, version = version.toString()
    ))
    .handle()
    if(responze.code !=200){
        // Only the message is kept here, so callers cannot read the server code, unlike the paths
        // that throw ApiException.
        throw IllegalStateException(responze.message)
    }
    responze.data ?: throw IllegalStateException("empty user")
}
    //google
    suspend fun loginWithGoogle(email: String,device: String, version: String): User = withContext(Dispatchers.IO) {
        // Sends the email with type "google" and no password. A null message falls back to a fixed
        // failure text, and null data throws its own RuntimeException.
        val response = service.oauthLogin(
            OAuthLoginBody(
                email = email,
                device = device,
                version = version,
                type = "google",
            )
        ).handle()
        if (response.code != 200) {
            throw RuntimeException(response.message ?: "Google登录失败")
        }
        response.data ?: throw RuntimeException("用户信息为空")
    }
}
