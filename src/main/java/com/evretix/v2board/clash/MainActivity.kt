/*
 * The React Native host activity that shows the JavaScript app; NodeSupport adds the support
 * button to it.
 */
package com.evretix.v2board.clash

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
