/*
 * Inserts text, deletes backward and sends Enter to the target view it is given, branching on
 * whether that view is a WebView or an EditText; any other view, or null, is ignored. For a
 * WebView, each operation runs a script against document.activeElement. Input and textarea values
 * are written through the prototype's value setter, followed by a bubbling input event, while
 * contenteditable elements go through execCommand. For an EditText, the Editable is changed in
 * place around the current selection.
 */
package com.galvivo.core.gamepad

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import org.json.JSONObject

/**
 * 手柄软键盘的文本注入层。
 *
 * 支持两类目标：
 *
 * 1. [android.widget.EditText]：
 *    通过 [android.text.Editable] 接口插入/删除。
 *
 * 2. [android.webkit.WebView]：
 *    用 evaluateJavascript 直接修改 activeElement，兼容普通 `<input>`/`<textarea>`/`contenteditable`，
 *    修改后派发合成的 input/keyboard 事件。
 */
internal object GamepadTextInjector {
    /**
     * Replaces the selection with the text, or inserts it at the caret when the selection is
     * empty. In the WebView script, an unreadable selection falls back to appending at the end,
     * and the caret is then put just after the inserted text.
     */
    fun insertText(target: View?, text: String) {
        when (target) {
            is WebView -> target.evaluateJavascript(
                """
                    (function(t) {
                        var el = document.activeElement;
                        if (!el) return;
                        if (el.isContentEditable) { document.execCommand('insertText', false, t); return; }
                        if (el.tagName !== 'INPUT' && el.tagName !== 'TEXTAREA') return;
                        var proto = el.tagName === 'INPUT' ? window.HTMLInputElement.prototype : window.HTMLTextAreaElement.prototype;
                        var setter = Object.getOwnPropertyDescriptor(proto, 'value').set;
                        var start = el.value.length, end = el.value.length;
                        try { if (el.selectionStart !== null) { start = el.selectionStart; end = el.selectionEnd; } } catch (e) {}
                        setter.call(el, el.value.slice(0, start) + t + el.value.slice(end));
                        try { el.setSelectionRange(start + t.length, start + t.length); } catch (e) {}
                        el.dispatchEvent(new Event('input', { bubbles: true }));
                    })(${JSONObject.quote(text)});
                    """.trimIndent(),
                null,
            )

            is EditText -> {
                // A selection index of -1 is clamped to 0, so with no selection the text goes in
                // at the start.
                val start = target.selectionStart.coerceAtLeast(0)
                val end = target.selectionEnd.coerceAtLeast(0)
                // The selection can run backwards, so min and max order the range; with start=5
                // and end=2, characters 2 up to 5 are replaced.
                target.text.replace(minOf(start, end), maxOf(start, end), text)
            }
        }
    }

    /**
     * Deletes the selection if there is one, otherwise the single character before the caret; at
     * position 0 with no selection nothing changes.
     */
    fun backspace(target: View?) {
        when (target) {
            is WebView -> target.evaluateJavascript(
                """
                (function() {
                    var el = document.activeElement;
                    if (!el) return;
                    if (el.isContentEditable) { document.execCommand('delete', false, null); return; }
                    if (el.tagName !== 'INPUT' && el.tagName !== 'TEXTAREA') return;
                    var proto = el.tagName === 'INPUT' ? window.HTMLInputElement.prototype : window.HTMLTextAreaElement.prototype;
                    var setter = Object.getOwnPropertyDescriptor(proto, 'value').set;
                    var start = el.value.length, end = el.value.length;
                    try { if (el.selectionStart !== null) { start = el.selectionStart; end = el.selectionEnd; } } catch (e) {}
                    if (start === end) { if (start === 0) return; start = start - 1; }
                    setter.call(el, el.value.slice(0, start) + el.value.slice(end));
                    try { el.setSelectionRange(start, start); } catch (e) {}
                    el.dispatchEvent(new Event('input', { bubbles: true }));
                })();
                """.trimIndent(),
                null,
            )

            is EditText -> {
                val start = target.selectionStart.coerceAtLeast(0)
                val end = target.selectionEnd.coerceAtLeast(0)
                if (start != end) {
                    target.text.replace(minOf(start, end), maxOf(start, end), "")
                } else if (start > 0) {
                    // With the caret at 3, this removes the character at index 2.
                    target.text.replace(start - 1, start, "")
                }
            }
        }
    }

    /**
     * In a WebView, dispatches cancelable Enter keydown and keyup events to the active element. If
     * no listener cancelled the keydown and the element belongs to a form, the form is submitted,
     * using requestSubmit when available.
     */
    fun enter(target: View?) {
        when (target) {
            is WebView -> target.evaluateJavascript(
                """
                (function() {
                    var el = document.activeElement;
                    if (!el) return;
                    var opts = { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true };
                    var handled = !el.dispatchEvent(new KeyboardEvent('keydown', opts));
                    el.dispatchEvent(new KeyboardEvent('keyup', opts));
                    if (!handled && el.form) {
                        if (el.form.requestSubmit) el.form.requestSubmit(); else el.form.submit();
                    }
                })();
                """.trimIndent(),
                null,
            )

            is EditText -> {
                // Fires the editor action taken from imeOptions under IME_MASK_ACTION, then sends
                // a raw ENTER down/up pair so key listeners see Enter too.
                target.onEditorAction(target.imeOptions and EditorInfo.IME_MASK_ACTION)
                target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                target.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
        }
    }
}
