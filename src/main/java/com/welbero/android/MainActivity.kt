/*
 * Hosts the React Native root component in one activity and shows a splash screen before React
 * starts.
 */
package com.welbero.android

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    /**
     * Must match the component name registered on the JavaScript side.
     */
    override fun getMainComponentName(): String = "MatchXReactNative2"
    override fun createReactActivityDelegate(): ReactActivityDelegate =
            DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreen.show(this, R.style.SplashScreenTheme, true);
        // Passing null means saved state is not restored when the activity is recreated.
        super.onCreate(null)
    }
}
