/*
 * Holds a value through a weak reference, so it may be collected.
 */
package com.drasarix.browse.utils

import java.lang.ref.WeakReference

class Pointer<T> {
    var ref: WeakReference<T>? = null

    fun get(): T? = ref?.get()
    fun set(value: T?) {
        ref = WeakReference(value)
    }
}
