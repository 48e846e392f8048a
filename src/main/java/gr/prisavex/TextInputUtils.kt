/*
 * Checks a TextInputLayout's text against a check-digit rule: seven or more digits, with the last
 * equal to the weighted sum of the others mod 11 mod 10.
 */
package gr.prisavex

import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.checkTaxisCode(): Boolean {
    val text = editText?.text.toString()
    if (text.isEmpty()) {
        return false
    }
    return validateTaxisCode(text)
}

private fun validateTaxisCode(ndigits: String): Boolean {
    val digits = ndigits.toCharArray()
    var weightedSum = 0.0
    var counter = 0.0

    if (ndigits.length < 7) {
        return false
    }

    // Weighted sum from right to left; the last digit (weight 2^0) is the check digit and is skipped
    for (i in digits.size downTo 1) {
        if (counter != 0.0) {
            val parsedInt = try {
                digits[i - 1].toString().toInt()
            } catch (ex: Exception) {
                return false
            }
            weightedSum += parsedInt * Math.pow(2.0, counter)
        }
        counter++
    }

    // For 1234569: 6*2+5*4+4*8+3*16+2*32+1*64 = 240, 240 % 11 = 9 and 9 % 10 = 9, which equals the
    // last digit, so it is valid; a remainder of 10 becomes 0.
    val remainder = weightedSum % 11 % 10
    val checkDigit = digits[digits.size - 1].toString().toIntOrNull() ?: return false
    return remainder == checkDigit.toDouble()
}
