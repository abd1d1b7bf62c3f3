/*
 * Exposes the mutable holder itself, so callers can both set and observe it, and its value stays
 * null until something sets it.
 */
package common.base.ui.edit.cutout.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** Holds the name of the template the cutout editor shows. */
class CutoutViewModel : ViewModel() {
    private val templateName = MutableLiveData<String>()

    fun templateName() = templateName
}
