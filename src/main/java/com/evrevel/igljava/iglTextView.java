/*
 * Bridges native text-entry requests to Android views. The static ShowTextView turns native
 * keyboard and capitalization codes into an InputType, then posts UI-thread work that fills either
 * a multi-line edit box or a single-line keyboard-only field, each inside its own full-screen,
 * bottom-gravity RelativeLayout. One shared watcher checks every edit against a regex, rolls back
 * rejected text and forwards accepted text through nativeUpdateText. m_keyboard_only records which
 * field the last show used; HideTextView and the Done handler read it. The constructor must run
 * before any static entry point, since they all go through s_textView.
 */
package com.evrevel.igljava;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.regex.Pattern;

public class iglTextView { static final String TAG = "iglTextView";
	
	// Auto-capitalization modes passed from native code
	private static final int NATIVE_AUTO_CAPITALIZE_NONE            = 0;
	/**
	 * These codes are matched in the capitalization switch of the static ShowTextView; any other
	 * value adds no capitalization flag.
	 */
	private static final int NATIVE_AUTO_CAPITALIZE_WORDS           = 1;
	private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE        = 2;
	private static final int NATIVE_AUTO_CAPITALIZE_ALL             = 3;
	
	// Keyboard types passed from native code
	private static final int NATIVE_DEFAULT_KEYBOARD                = 0;
	/**
	 * These codes are matched in the keyboard switch of the static ShowTextView; unknown values
	 * keep plain TYPE_CLASS_TEXT.
	 */
	private static final int NATIVE_ASCII_KEYBOARD                  = 1;
	private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD= 2;
	private static final int NATIVE_URL_KEYBOARD                    = 3;
	private static final int NATIVE_NUMBER_PAD_KEYBOARD             = 4;
	private static final int NATIVE_PHONE_PAD_KEYBOARD              = 5;
	private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD         = 6;
	private static final int NATIVE_EMAIL_KEYBOARD                  = 7;
	
	// Input filter types
	private static final int KEYBOARD_FILTER_DEFAULT                = 0;
	private static final int KEYBOARD_FILTER_USERNAME               = 1;
	private static final int KEYBOARD_FILTER_GMAIL                  = 2;
	private static final int KEYBOARD_FILTER_KNIGHTS_CUSTOM         = 3;
	private static final int KEYBOARD_FILTER_FRIENDS_CODE           = 4;
	
	/** Singleton instance used by the static entry points. */
	static iglTextView s_textView;
	
	
	/**
	 * Registers itself as s_textView, so a later construction replaces the instance that every
	 * static call uses.
	 */
	public iglTextView(iglActivity app) {
		s_textView = this;
		m_activity = app;
		
		m_editTextLayout = new RelativeLayout(app);
		m_editTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_editTextLayout.setVisibility(RelativeLayout.INVISIBLE);
		m_editTextLayout.setGravity(Gravity.BOTTOM);
		
		m_editText = new iglEditText(app);
		// After addView the RelativeLayout has converted the plain ViewGroup params, which is what
		// lets set_size cast getLayoutParams to RelativeLayout.LayoutParams.
		m_editTextLayout.addView(m_editText);
		
		m_keyboardLayout = new RelativeLayout(app);
		m_keyboardLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_keyboardLayout.setVisibility(RelativeLayout.INVISIBLE);
		m_keyboardLayout.setGravity(Gravity.BOTTOM);
		
		m_keyboardText = new iglEditText(app);
		m_keyboardLayout.addView(m_keyboardText);
		
		m_textInputWraper = new iglTextInputWrapper();

		// Only the single-line field gets the editor-action listener, so Done on the multi-line
		// box does not report a close.
		m_keyboardText.setOnEditorActionListener(m_textInputWraper);

		m_inputService = (InputMethodManager) s_textView.m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	static native void nativeKeyboardClosed();
	
	/** Hides the keyboard */
	public void HideKeyboard() {
		// The multi-line field is checked first; if neither field is the active input target,
		// nothing is hidden and native code is not notified.
		if (m_inputService.isActive(m_editText)) {
			m_inputService.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
			
			// Notify igl
			nativeKeyboardClosed();
		} else if (m_inputService.isActive(m_keyboardText)) {
			m_inputService.hideSoftInputFromWindow(m_keyboardText.getWindowToken(), 0);
			
			// Notify igl
			nativeKeyboardClosed();
		}
	}

	static native void nativeUpdateText(String text);
	
	/**
	 * One instance serves both fields: pattern is the compiled regex and text the last accepted
	 * contents, both set by ShowTextView before the watcher is attached.
	 */
	public class iglTextInputWrapper
	implements TextWatcher, TextView.OnEditorActionListener {
		public String text;
		public Pattern pattern;

		@Override
		public void afterTextChanged(Editable s) {
			// Rollback re-enters the watcher. With regex [0-9]* and contents 12, typing a gives
			// 12a; beforeTextChanged had stored 12, so 12a is replaced by 12, the nested
			// beforeTextChanged sees 12a and stores an empty string, and the nested
			// afterTextChanged forwards 12 to native code.
			if (pattern.matcher(s).matches() == false) {
				s.replace(0, s.length(), text);
			} else {
				iglTextView.nativeUpdateText(s.toString());
				// Only the multi-line box is re-laid out as its text grows.
				if (!m_keyboard_only) {
					m_editText.requestLayout();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			// Pre-edit contents that already fail the pattern are stored as empty, so a later
			// rejection clears the field instead of restoring invalid text.
			if (pattern.matcher(s).matches() == false) {
				text = "";
			} else {
				text = s.toString();
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Unused TextWatcher callback
		}

		@Override
		public boolean onEditorAction(TextView pTextView, int pActionID,
				KeyEvent pKeyEvent) {
			if (m_keyboard_only && m_keyboardText == pTextView && pActionID == EditorInfo.IME_ACTION_DONE) {
				iglTextView.nativeKeyboardClosed();
			}
			// Returning false leaves the action unconsumed, so the default Done handling still
			// runs.
			return false;
		}
	};
	
	public void onGlobalLayout() {
		
	}

	public class iglEditText extends EditText {
		public iglEditText(iglActivity context) {
			super(context);
			setVisibility(INVISIBLE);
			// Keeps the soft keyboard from switching to its full-screen extract mode, so the field
			// stays in place on screen.
			setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			setGravity(Gravity.TOP | Gravity.LEFT);
			setBackgroundColor(0x00000000);
			
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public boolean onKeyPreIme(int pKeyCode, KeyEvent pKeyEvent) {
			// The result of the superclass is returned unchanged; the extra handling only reacts
			// to the back key on key-down, so each press reports once.
			final boolean ret = super.onKeyPreIme(pKeyCode, pKeyEvent);
			if (pKeyCode == KeyEvent.KEYCODE_BACK && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
				iglTextView.this.m_activity.editTextOnBackKey();

				// Notify igl
				iglTextView.nativeKeyboardClosed();
			}
			
			return ret;
		}
		
		int m_BottomMargin;
		int m_TopMargin;
		int m_LeftMargin;
		int m_Width;
		int m_Height;
		
		public void set_size(int x, int y, int width, int height) {
			int screenHeight;
			// Before API 13 the display size comes from the older getHeight call; later versions
			// read it through getSize.
			if(Build.VERSION.SDK_INT < 13) {
				screenHeight = s_textView.m_activity.getWindowManager().getDefaultDisplay().getHeight();
			}
			else {
				Point size = new Point(0,0);
				s_textView.m_activity.getWindowManager().getDefaultDisplay().getSize(size);
				screenHeight = size.y;
			}
			
			RelativeLayout.LayoutParams editParams = (RelativeLayout.LayoutParams)getLayoutParams();

			m_LeftMargin = x;
			editParams.leftMargin = x;
			m_TopMargin = y;
			editParams.topMargin = y;
			// The field is aligned to the parent bottom, so its top y becomes a bottom margin:
			// screen height 1920, y 1500 and height 100 give 320.
			m_BottomMargin = screenHeight-(y+height);
			editParams.bottomMargin = m_BottomMargin;
			m_Width = width;
			editParams.width = width;
			m_Height = height;
			editParams.height = height;
			editParams.alignWithParent = true;
			editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			editParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			this.setLayoutParams(editParams);
			this.invalidate();
		}
		
		public void reaply_size() {
			// Reapplies the left, top, width and height saved by the last set_size without
			// recomputing the bottom margin from the screen height.
			ViewGroup.MarginLayoutParams editParams = (ViewGroup.MarginLayoutParams)s_textView.m_editText.getLayoutParams();
			editParams.leftMargin = m_LeftMargin;
			editParams.topMargin = m_TopMargin;
			editParams.width = m_Width;
			editParams.height = m_Height;
			
			this.setLayoutParams(editParams);

			this.requestLayout();
		}
		
		public void set_font(String font_name, float font_size, int font_color) {
			// The size is taken in raw pixels, so no density scaling is applied.
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
			this.setTextColor(font_color);
		}

		public void HideTextView() {
			// Removing the watcher first means later text changes in this field are no longer
			// checked or forwarded to native code.
			removeTextChangedListener(iglTextView.this.m_textInputWraper);
			
			s_textView.m_inputService.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
			this.setVisibility(INVISIBLE);
		}
	};

	/** Multi-line edit text instance. */
	iglEditText m_editText;
	RelativeLayout m_editTextLayout;
	
	iglEditText m_keyboardText;
	RelativeLayout m_keyboardLayout;
	
	boolean m_keyboard_only = false;
	
	/** Input Service instance. */
	InputMethodManager m_inputService;
	/** Reference to the base activity. */
	iglActivity m_activity;
	
	/** Reference to the text input wraper. */
	iglTextInputWrapper m_textInputWraper;

	
	/**
	 * Builds the InputType from the native codes. A URL keyboard with auto-correct off, word
	 * capitalization and a single line gives TYPE_CLASS_TEXT with URI, NO_SUGGESTIONS and
	 * CAP_WORDS.
	 */
	public static void ShowTextView(String text, int keyboard, int auto_cap, boolean auto_correct, String regex, int x, int y, int width, int height, boolean show_keyboard, boolean is_multi_line, String font_name, float font_size, int font_color) {
		
		int input_type = InputType.TYPE_CLASS_TEXT;
		switch (keyboard) {
		case NATIVE_DEFAULT_KEYBOARD:
			input_type = InputType.TYPE_CLASS_TEXT;
			break;
		case NATIVE_ASCII_KEYBOARD:
			input_type = InputType.TYPE_CLASS_TEXT;
			break;
		case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD:
			input_type = InputType.TYPE_CLASS_NUMBER;
			break;
		case NATIVE_URL_KEYBOARD:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case NATIVE_NUMBER_PAD_KEYBOARD:
			input_type = InputType.TYPE_CLASS_NUMBER;
			break;
		case NATIVE_PHONE_PAD_KEYBOARD:
			input_type = InputType.TYPE_CLASS_PHONE;
			break;
		case NATIVE_NAME_PHONE_PAD_KEYBOARD:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
			break;
		case NATIVE_EMAIL_KEYBOARD:
			input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		}
		if (auto_correct) {
			input_type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		} else {
			input_type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		switch (auto_cap) {
		case NATIVE_AUTO_CAPITALIZE_ALL:
			input_type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		case NATIVE_AUTO_CAPITALIZE_SENTENCE:
			input_type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case NATIVE_AUTO_CAPITALIZE_WORDS:
			input_type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case NATIVE_AUTO_CAPITALIZE_NONE:
			break;
		}
		if (is_multi_line) {
			input_type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		
		// The filter type passed on is always the default.
		s_textView.ShowTextView(text, input_type, KEYBOARD_FILTER_DEFAULT, regex, x, y, width, height, show_keyboard, is_multi_line, font_name, font_size, font_color);
	}

	public void ShowTextView(final String text, final int inputType, final int filterType, final String regex, final int x, final int y, final int width, final int height, final boolean show_keyboard, final boolean is_multi_line, final String font_name, final float font_size, final int font_color) {
		// The view work runs on the UI thread; runOnUiThread runs it at once when already there,
		// otherwise it is queued and this method returns before it is done.
		m_activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// Set the text to the default input text, in case it gets refused
				m_textInputWraper.pattern = Pattern.compile(regex, Pattern.DOTALL);
				m_textInputWraper.text = text;
				// The watcher is removed before clearing and attached only after the initial
				// append, so neither the clear nor the starting text is checked or sent to native
				// code; removing it also stops it being added twice.
				m_editText.removeTextChangedListener(m_textInputWraper);
				m_editText.setText("");
				m_keyboardText.removeTextChangedListener(m_textInputWraper);
				m_keyboardText.setText("");

				if (is_multi_line) {
					m_editText.set_size(x, y, width, height);
					m_editText.set_font(font_name, font_size, font_color);
					m_editText.setSingleLine(false);
					m_editText.setHorizontallyScrolling(false);
					m_editText.setMaxHeight(height);
					m_editText.setInputType(inputType);

					m_editText.append(text);
					m_editText.addTextChangedListener(m_textInputWraper);

					m_editText.setVisibility(View.VISIBLE);
					
					if (Build.VERSION.SDK_INT >= 11) {
						m_editTextLayout.setAlpha(1);
					}
					m_editTextLayout.setVisibility(View.VISIBLE);
					
					m_editText.setCursorVisible(true);
					m_editText.setFocusableInTouchMode(true);
					if (show_keyboard) {
						// Focus is requested first because the input method only shows for the
						// focused view.
						m_editText.requestFocusFromTouch();
						m_inputService.showSoftInput(s_textView.m_editText, 0);
					}
					
					m_editText.requestLayout();
					m_editTextLayout.requestLayout();
					// Records the mode used by HideTextView and the Done handler.
					m_keyboard_only = false;
				} else {
					// The single-line field has a fixed width of 200 pixels and uses its height as
					// the font size.
					m_keyboardText.set_size(x, y, 200, height);
					m_keyboardText.set_font(font_name, height, font_color);
					m_keyboardText.setSingleLine(true);
					m_keyboardText.setHorizontallyScrolling(true);
					m_keyboardText.setInputType(inputType);
					
					m_keyboardText.append(text);
					m_keyboardText.addTextChangedListener(m_textInputWraper);

					m_keyboardText.setVisibility(View.VISIBLE);
					
					if (Build.VERSION.SDK_INT >= 11) {
						m_keyboardLayout.setAlpha(1);
					}
					m_keyboardLayout.setVisibility(View.VISIBLE);
					
					m_keyboardText.setCursorVisible(true);
					m_keyboardText.setFocusableInTouchMode(true);
					if (show_keyboard) {
						m_keyboardText.requestFocusFromTouch();
						m_inputService.showSoftInput(s_textView.m_keyboardText, 0);
					}
					
					m_keyboardText.requestLayout();
					m_keyboardLayout.requestLayout();
					m_keyboard_only = true;
				}
			}
		});
	}
	
	public static void HideTextView() {
		s_textView.m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// Hides whichever field the last ShowTextView used.
				if (s_textView.m_keyboard_only) {
					s_textView.m_keyboardText.HideTextView();
					s_textView.m_keyboardLayout.setVisibility(View.INVISIBLE);
				} else {
					s_textView.m_editText.HideTextView();
					s_textView.m_editTextLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/** Alpha blending support. */
	public static boolean setAlpha(final float alpha) {
		s_textView.m_activity.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				// Only the multi-line layout is affected. Alpha 0.3 on API 11 or later sets alpha
				// 0.3 and stays visible; on older versions it hides the layout, since the
				// threshold is 0.5.
				if(Build.VERSION.SDK_INT >= 11) {
					s_textView.m_editTextLayout.setAlpha(alpha);

					if (alpha == 0.0f) {
						s_textView.m_editTextLayout.setVisibility(View.INVISIBLE);
					} else {
						s_textView.m_editTextLayout.setVisibility(View.VISIBLE);
					}
				}
				
				// Without view alpha support, fall back to toggling
				// between the visible and invisible states
				
				else if(alpha < 0.5f) {
					s_textView.m_editTextLayout.setVisibility(View.INVISIBLE);
				}
				else {
					s_textView.m_editTextLayout.setVisibility(View.VISIBLE);
				}
				s_textView.m_editTextLayout.requestLayout();
			}
		});

		// The result is always true and is returned before the posted work has run.
		return true;
	}
}
