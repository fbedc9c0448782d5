package com.calvetra.plugin.cas.call.banner

import android.view.Gravity
import android.widget.RelativeLayout

/** RelativeLayout sets each gravity axis on its own but reads only both together. */
var RelativeLayout.horizontalGravity: Int
    get() = gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK
    set(value) = setHorizontalGravity(value)

var RelativeLayout.verticalGravity: Int
    get() = gravity and Gravity.VERTICAL_GRAVITY_MASK
    set(value) = setVerticalGravity(value)
