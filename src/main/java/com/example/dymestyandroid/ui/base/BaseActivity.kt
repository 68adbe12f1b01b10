/*
 * Makes every subclass attach a context wrapped by LocaleManager instead of the raw one.
 */
package com.example.dymestyandroid.ui.base

import android.content.Context

import androidx.activity.ComponentActivity

import com.example.dymestyandroid.locale.LocaleManager

/**
 * 목적: 전 액티비티에서 동일한 로케일 `Context` 래핑을 적용한다. 동작: 상속 액티비티가 생성될 때 `LocaleManager.wrapContext`로 감싼 컨텍스트를 시스템에 전달한다. 비고: `open`으로 두어 하위 클래스가 확장할 수 있다.
 */
open class BaseActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Only the wrapped context reaches super, so a subclass overriding this must still call
        // super.
        super.attachBaseContext(
            LocaleManager.wrapContext(newBase)
        )
    }
}
