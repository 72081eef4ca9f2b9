/*
 * Keeps the chat screen's send button and icon row in step with whether the input field holds
 * text, updating both after each edit, while the two earlier callbacks do nothing.
 */
package org.obvibex.keyboard

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import org.obvibex.keyboardfree.R

class ChatInputWatcher(private val editText: EditText, private val chat: Chat) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Send is enabled only while there is text. Icons are hidden when text exists and
     * shouldHideIcons agrees, otherwise shown.
     */
    override fun afterTextChanged(s: Editable) {
        // Reads the length from editText itself rather than from s.
        if (editText.getText().length > 0)
            chat.findViewById<View>(R.id.ChatSend)!!.isEnabled = true
        else
            chat.findViewById<View>(R.id.ChatSend)!!.isEnabled = false

        // The && short-circuits, so an empty field always shows the icons and shouldHideIcons is
        // not called.
        if (editText.getText().length > 0 && Keyboard.instance.shouldHideIcons(chat))
            chat.findViewById<View>(R.id.ChatIcons)!!.visibility = View.GONE
        else
            chat.findViewById<View>(R.id.ChatIcons)!!.visibility = View.VISIBLE
    }
}
