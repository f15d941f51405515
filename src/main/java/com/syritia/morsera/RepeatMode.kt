package com.syritia.morsera

/** Как се повтаря изпълнението: брой пъти, безкрайно, за минути или до даден момент. */
sealed class RepeatMode {
    data class Count(val times: Int) : RepeatMode()
    data object Forever : RepeatMode()
    data class Duration(val minutes: Int) : RepeatMode()
    data class Until(val epochMillis: Long) : RepeatMode()
}
