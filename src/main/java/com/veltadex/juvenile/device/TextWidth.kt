/*
 * Estimates the display width of a string by code point: half-width characters count 1 and all
 * others count 2.
 */
package com.veltadex.juvenile.device

/**
 * Display width of the string: half-width characters count 1, all others 2.
 */
fun String.textWidth(): Int {
    var idx = 0
    var result = 0
    while (idx < this.length) {
        // Code points above 0xFFFF, written as surrogate pairs, fail isValidCodePoint and count 2,
        // and charCount then skips both chars. Example: "a中" gives 1 + 2 = 3.
        val cp = this.codePointAt(idx)
        if (isValidCodePoint(cp)) {
            if (isHalfWidth(cp)) {
                result += 1
            } else {
                result += 2
            }
        } else {
            result += 2
        }
        idx += Character.charCount(cp)
    }
    return result
}

fun isHalfWidth(cp: Int): Boolean {
    // Latin-1 up to 0xFF plus the halfwidth forms ranges.
    return cp <= 0xFF ||
            (0xFF61 <= cp && 0xFFDC >= cp) ||
            (0xFFE8 <= cp && 0xFFEE >= cp)
}

fun isValidCodePoint(cp: Int): Boolean {
    return cp >= 0x0 && 0xFFFF >= cp
}
