/*
 * Stand-in for redmadrobot input-mask-android (com.redmadrobot.inputmask), written from the app's calls, because no
 * registry serves it.
 *
 * Mask format: inside [] 0 = digit, 9 = optional digit, A = letter, a = optional letter, _ = letter or digit,
 * - = optional letter or digit, any other character a literal; outside [] characters are literals shown in the text
 * but not in the extracted value; inside {} literals that also go into the extracted value. Characters the next slot
 * does not accept are dropped. While typing forwards, literals that follow the last typed character are added at once
 * ("123" -> "123-" for [000]-[000]); deleting does not add them back.
 */
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

open class MaskedTextChangedListener(
    format: String,
    private val field: EditText,
    private val valueListener: ValueListener? = null
) : TextWatcher {

    /** Told after every change: whether every mandatory slot is filled, the slot characters, and the shown text. */
    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    private val tokens: List<Token> = parse(format)
    private var caretPosition = 0
    private var deleting = false
    private var formatting = false

    /** The mask with its slots shown as 0 (digit), a (letter) or _ (either): "[000]-[00]" gives "000-00". */
    fun placeholder(): String = tokens.joinToString("") { token ->
        when (token) {
            is Token.Literal -> token.char.toString()
            is Token.Slot -> token.placeholder.toString()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (formatting) return
        deleting = before > 0 && count == 0
        caretPosition = start + count
    }

    override fun afterTextChanged(edit: Editable) {
        if (formatting) return
        val text = edit.toString()
        val result = apply(text, !deleting)
        val caret = apply(text.substring(0, caretPosition.coerceIn(0, text.length)), !deleting).formatted.length
        if (text != result.formatted) {
            formatting = true
            try {
                edit.replace(0, edit.length, result.formatted)
            } finally {
                formatting = false
            }
        }
        field.setSelection(caret.coerceIn(0, field.text.length))
        valueListener?.onTextChanged(result.complete, result.extracted, result.formatted)
    }

    private class Result(val formatted: String, val extracted: String, val complete: Boolean)

    private sealed class Token {
        class Literal(val char: Char, val extracted: Boolean) : Token()
        class Slot(val accepts: (Char) -> Boolean, val optional: Boolean, val placeholder: Char) : Token()
    }

    private fun apply(text: String, autocomplete: Boolean): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var t = 0
        var k = 0
        while (k < tokens.size) {
            val token = tokens[k]
            if (token is Token.Literal) {
                // literals are written only while more input follows, or when autocompleting after typed text
                if (t >= text.length && !(autocomplete && text.isNotEmpty())) break
                formatted.append(token.char)
                if (token.extracted) extracted.append(token.char)
                if (t < text.length && text[t] == token.char) t++
                k++
            } else if (token is Token.Slot) {
                if (t >= text.length) break
                val c = text[t]
                when {
                    token.accepts(c) -> {
                        formatted.append(c)
                        extracted.append(c)
                        t++
                        k++
                    }
                    token.optional -> k++
                    else -> t++
                }
            }
        }
        val complete = tokens.subList(k, tokens.size).none { it is Token.Slot && !it.optional }
        return Result(formatted.toString(), extracted.toString(), complete)
    }

    companion object {
        /** Makes a listener for the mask, adds it to the field's text watchers and returns it. */
        @JvmStatic
        @JvmOverloads
        fun installOn(
            editText: EditText,
            format: String,
            valueListener: ValueListener? = null
        ): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(format, editText, valueListener)
            editText.addTextChangedListener(listener)
            return listener
        }

        private fun parse(format: String): List<Token> {
            val tokens = ArrayList<Token>()
            var inSlots = false
            var inFixed = false
            for (c in format) {
                when {
                    c == '[' && !inFixed -> inSlots = true
                    c == ']' && inSlots -> inSlots = false
                    c == '{' && !inSlots -> inFixed = true
                    c == '}' && inFixed -> inFixed = false
                    inSlots -> tokens.add(slot(c))
                    else -> tokens.add(Token.Literal(c, inFixed))
                }
            }
            return tokens
        }

        private fun slot(c: Char): Token = when (c) {
            '0' -> Token.Slot(Char::isDigit, false, '0')
            '9' -> Token.Slot(Char::isDigit, true, '0')
            'A' -> Token.Slot(Char::isLetter, false, 'a')
            'a' -> Token.Slot(Char::isLetter, true, 'a')
            '_' -> Token.Slot(Char::isLetterOrDigit, false, '_')
            '-' -> Token.Slot(Char::isLetterOrDigit, true, '_')
            else -> Token.Literal(c, false)
        }
    }
}
