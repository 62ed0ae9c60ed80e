/*
 * Stand-in for the autolinked package list that React Native's build generates: this project links
 * no React Native package of its own through autolinking (its Expo modules are listed in
 * expo.modules.ExpoModulesPackageList), so the list starts empty.
 */
package com.facebook.react

class PackageList(private val host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}
