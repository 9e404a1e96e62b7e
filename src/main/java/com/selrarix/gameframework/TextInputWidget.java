package com.selrarix.gameframework;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class TextInputWidget extends EditText {

  private String m_allowedChars;
  private int m_maxCharacterCount;

  private TextInputNative m_native;

  /**
   * Limits the text by Unicode code points rather than UTF-16 chars, so a surrogate pair counts as
   * one character.
   */
  private InputFilter unicodeLengthFilter = new InputFilter() {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      int count = 0;
      int existingCount = 0;
      int replacedCount = 0;
      int newLength = end - start;

      if (newLength == 0) {
        // nothing to add
        return null;
      }

      // count existing codePoints and the ones being replaced
      if (dest != null && dest.length() > 0) {
        String tmpSubString = dest.toString();
        existingCount = tmpSubString.codePointCount(0, tmpSubString.length());

        replacedCount = tmpSubString.codePointCount(dstart, dend);
      }

      // count codepoints of the to be added source
      if (source != null && source.length() > 0) {
        String tmpSubString = source.toString();
        count += tmpSubString.codePointCount(0, tmpSubString.length());
      }

      // we can insert stuff
      if (count + existingCount - replacedCount < m_maxCharacterCount) {
        return null;
      }

      // all or remaining part of the source does not fit in
      // get rid of the overhang

      // get source substring, with the allowed remaining #codepoints
      String tmpSubString = source.toString();
      // Keeps as many code points as still fit. For example, with max 10, 8 existing, 0 replaced
      // and 5 typed, it keeps the first 2.
      CharSequence validSource = tmpSubString.subSequence(start, tmpSubString.offsetByCodePoints(start, (m_maxCharacterCount - existingCount + replacedCount)));

      StringBuilder filtered = new StringBuilder(newLength);
      filtered.append(validSource);

      // Spans such as IME composing marks are copied onto the shortened text so the editor does
      // not lose them.
      if (source instanceof Spanned) {
        SpannableString sp = new SpannableString(filtered);
        TextUtils.copySpansFrom((Spanned) source, start, start + filtered.length(), null, sp, 0);

        return sp;
      } else {
        return filtered;
      }
    }
  };

  private InputFilter unicodeCharFilter = new InputFilter() {
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // build allowed Text
      StringBuilder filtered = new StringBuilder(end - start);
      boolean allAllowed = true;

      String tmpSubString = source.toString();
      // Steps one code point at a time so a surrogate pair is checked and kept as a whole.
      for (int i = start; i < end; ) {
        int cp = tmpSubString.codePointAt(i);
        int d = Character.charCount(cp);

        CharSequence tmpChar = tmpSubString.subSequence(i, i + d);
        // A null allowed set accepts every character.
        if (m_allowedChars == null || m_allowedChars.contains(tmpChar)) {
          filtered.append(tmpChar);
        } else {
          allAllowed = false;
        }
        i += d;
      }

      if (allAllowed) {
        // nothing was filtered
        return null;
      }

      if (source instanceof Spanned) {
        SpannableString sp = new SpannableString(filtered);
        TextUtils.copySpansFrom((Spanned) source, start, start + filtered.length(), null, sp, 0);

        return sp;
      } else {
        return filtered;
      }
    }
  };

  public TextInputWidget(Context context, TextInputNative nativeCallback) {
    super(context);

    m_native = nativeCallback;

    setSingleLine(true);
  }

  public void setFilters(int maxCharacterCount, String allowedCharacters, boolean autocorrection) {

    m_allowedChars = allowedCharacters;
    m_maxCharacterCount = maxCharacterCount;

    // The character filter runs before the length filter, so dropped characters use up no length.
    setFilters(new InputFilter[]{
      unicodeCharFilter,
      unicodeLengthFilter
    });

    int flags = autocorrection
      ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
      : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    setInputType(InputType.TYPE_CLASS_TEXT | flags);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    InputConnection connection = super.onCreateInputConnection(outAttrs);

    outAttrs.hintText = "";
    outAttrs.initialCapsMode = 0;
    outAttrs.initialSelStart = -1;
    outAttrs.initialSelEnd = -1;
    outAttrs.label = "";

    // Keeps the IME from switching to a fullscreen extract editor, for example in landscape, and
    // asks for a Done action in place of any that the framework set.
    outAttrs.imeOptions = (outAttrs.imeOptions & ~EditorInfo.IME_MASK_ACTION) | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;

    return connection;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event)  {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)  {
      if (this.getVisibility() == View.VISIBLE) {
        Log.w("keen", "[onKeyPreIme] keyboardClosed");
        m_native.onKeyboardClosed();
      }
    }
    // Returning false lets the back key go on to the IME, so the keyboard still closes after
    // native code is told.
    return false;
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return true;
  }
}
