// Stand-in for React Native's view manager type, named by ReactPackage; this project has no views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
