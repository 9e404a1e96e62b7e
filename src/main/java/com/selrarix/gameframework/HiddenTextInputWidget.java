package com.selrarix.gameframework;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

// An EditText that serves as the target for soft keyboard input.
class HiddenTextInputWidget extends EditText
{
    /**
     * Single-line mode keeps Enter from inserting a newline.
     */
    public HiddenTextInputWidget(Context context)
    {
        super(context);

        // Keep the entered text on a single line.
        this.setSingleLine();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // The base class fills outAttrs during this call, so the overrides below must come after
        // it or they would be overwritten.
        InputConnection connection = super.onCreateInputConnection(outAttrs);

        // No prompt text.
        outAttrs.hintText = "";

        // No automatic capitalization.
        outAttrs.initialCapsMode = 0;

        // No initial selection.
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;

        outAttrs.label = "";

        // No extract UI, no fullscreen editor, and a "Done" action key.
        outAttrs.imeOptions = outAttrs.imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;

        // Turn off suggestions. This replaces any previously set input type.
        outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        // The connection itself is returned unchanged; only the attributes handed to the keyboard
        // are adjusted.
        return connection;
    }

    // Always report this widget as a text editor so the soft keyboard can be shown for it.
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
