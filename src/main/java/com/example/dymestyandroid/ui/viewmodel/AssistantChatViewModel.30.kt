/*
 * Declares a memberless view model that receives the Application through AndroidViewModel.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AssistantChatViewModel(application: Application) :
  AndroidViewModel(application) {
}
