/* Stand-in for React Native's ViewManager; no package of this app returns one. */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
