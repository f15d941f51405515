package com.syritia.morsera

import java.util.concurrent.atomic.AtomicBoolean

/** Работа, която се изпълнява веднъж за процеса, а не при всяко създаване на MainViewModel. */
internal object Startup {
    private val done = AtomicBoolean(false)

    fun once(block: () -> Unit) {
        if (done.compareAndSet(false, true)) block()
    }
}
