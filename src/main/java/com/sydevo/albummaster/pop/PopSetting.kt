package com.sydevo.albummaster.pop

import android.app.Activity
import android.widget.PopupWindow

/** The home screen's settings popup. */
class PopSetting(activity: Activity) : PopupWindow(activity)
