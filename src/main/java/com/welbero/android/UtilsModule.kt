/*
 * Exposes a native module to JavaScript that localizes country codes, toggles screenshot
 * protection on the current activity window and forces the soft keyboard open. Window and keyboard
 * work goes through runOnUiThread, so it runs on the activity's main thread and is skipped when no
 * activity is attached. Each method logs and swallows exceptions.
 */
package com.welbero.android

import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.Locale

class UtilsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "UtilsModule"
  }

  @ReactMethod
  fun getDisplayCountryName(countryIsoCode: String, callBack: Callback) {
    try {
      // An empty language makes displayCountry name the country in the device's default locale, so
      // "DE" gives "Germany" under English.
      callBack.invoke(Locale("", countryIsoCode).displayCountry)
    } catch (e: Exception) {
      e.printStackTrace()
      // The callback still fires once, with the raw code.
      callBack.invoke(countryIsoCode)
    }
  }


  @ReactMethod
    fun addFlagSecure() {
      runOnUiThread {
        try {
          // FLAG_SECURE blocks screenshots and hides the window content in the recents list.
          currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }

  @ReactMethod
    fun clearFlagSecure() {
       runOnUiThread {
        try {
          currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }

  @ReactMethod
    fun showKeyboard() {
      runOnUiThread {
        try {
          val imm =
            reactApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }

  // Does nothing when no activity is attached.
  private fun runOnUiThread(action: () -> Unit) {
    currentActivity?.runOnUiThread {
      action()
    }
  }
}
