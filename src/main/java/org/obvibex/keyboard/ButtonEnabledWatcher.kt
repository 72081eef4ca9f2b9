/*
 * Enables the button only while the chart's send text field is non-empty, rechecking after every
 * edit and reading the field through getSendText rather than the edited text.
 */
package org.obvibex.keyboard

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class ButtonEnabledWatcher(private val button: Button, private val chart: ChartPanel) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        button.isEnabled = chart.getSendText()!!.text.isNotEmpty()
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
