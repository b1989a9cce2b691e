package com.calrilin.aod

/** Gregorian month names in Persian. */
object Gregorian {
    val months = arrayOf(
        "ژانویه", "فوریه", "مارس", "آوریل", "مه", "ژوئن",
        "ژوئیه", "اوت", "سپتامبر", "اکتبر", "نوامبر", "دسامبر"
    )
}
