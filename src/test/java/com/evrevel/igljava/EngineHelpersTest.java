/*
 * Drives the dialog, in-game browser, text input and audio focus helpers the way the engine calls
 * them, and checks both the Android views they produce and the calls they send back, read from the
 * log through engine(). Each test first runs startGame, because the helpers hang their views and
 * statics on the running activity. The browser test also needs a surface and the splash gone,
 * since back presses reach the browser only after the splash has faded. Tests that pause the
 * controller resume it again, so the shared teardown can still pause, stop and destroy.
 */
package com.evrevel.igljava;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Dialog, in-game browser, text input and audio focus, driven as the engine drives them. */
public class EngineHelpersTest extends GameTestBase
{
	/**
	 * This order matches the label order in the dialog table, so a row's pressed-slot index of 0,
	 * 1 or 2 picks the positive, negative or neutral button.
	 */
	private static final int[] SLOTS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };

	/**
	 * Joins the labels of the visible buttons in SLOTS order with single spaces and skips hidden
	 * slots, so a mask showing one button yields just that label, as "Ignore" does for mask 0.
	 */
	private static String shownButtons(AlertDialog dialog)
	{
		String shown = "";
		for (int slot : SLOTS)
		{
			Button button = dialog.getButton(slot);
			if (button.getVisibility() == View.VISIBLE)
			{
				shown += (shown.isEmpty() ? "" : " ") + button.getText();
			}
		}
		return shown;
	}

	@Test
	public void dialogShowsButtonsOfMaskAndSendsPressedOne()
	{
		startGame();
		// mask, buttons shown (positive, negative, neutral), slot pressed, code sent
		Object[][] cases = {
			{ 0, "Ignore", 2, 0 },
			{ 6, "Ok Cancel", 2, 4 },
			{ 10, "Ok", 0, 2 },
			{ 28, "Yes No Cancel", 1, 16 },
			{ 36, "Retry Cancel", 0, 32 },
			{ 192, "Abort Ignore", 1, 64 },
			{ 224, "Retry Abort Ignore", 2, 128 },
		};
		for (Object[] c : cases)
		{
			// Clearing the log for each row makes dialogCalls see only the callback from this
			// row's click.
			ShadowLog.clear();
			iglActivity.m_activity.showDialogOnUiThread("Title", "Message", (Integer) c[0]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Title", shadowOf(dialog).getTitle().toString());
			assertEquals("Message", shadowOf(dialog).getMessage().toString());
			assertEquals("mask " + c[0], c[1], shownButtons(dialog));
			// The click goes by slot, not by label: the row for mask 6 clicks SLOTS[2], the
			// neutral button, and expects code 4.
			dialog.getButton(SLOTS[(Integer) c[2]]).performClick();
			// Runs the tasks the click posted to the main looper, so the callback reaches the
			// engine before the check.
			idle(0);
			assertEquals("mask " + c[0], "[nativeDialogCallback(" + c[3] + ")]", dialogCalls());
			assertFalse(dialog.isShowing());
		}
		ShadowLog.clear();
		// A dialog still open when the activity pauses must answer the engine anyway: the pause
		// sends code 0 and dismisses it.
		iglActivity.m_activity.showDialogOnUiThread("Title", "Message", 2);
		AlertDialog open = ShadowAlertDialog.getLatestAlertDialog();
		controller.pause();
		assertEquals("[nativeDialogCallback(0)]", dialogCalls());
		assertFalse(open.isShowing());
		controller.resume();
	}

	/**
	 * Formats only the dialog callbacks as a comma-separated list, so one press gives
	 * "[nativeDialogCallback(4)]" and no press gives "[]".
	 */
	private static String dialogCalls()
	{
		String calls = "";
		for (String call : engine())
		{
			if (call.startsWith("nativeDialogCallback"))
			{
				calls += (calls.isEmpty() ? "" : ", ") + call;
			}
		}
		return "[" + calls + "]";
	}

	@Test
	public void browserShowsPagesGoesBackAndHandsRequestsToEngine() throws InterruptedException
	{
		startGame();
		surface(1280, 720);
		// Back presses reach the browser only after the splash is gone, so the test waits for that
		// before it touches history.
		waitForSplashGone();
		iglBrowser browser = iglBrowser.m_browser;
		View view = browser.m_browserView;
		ShadowWebView web = shadowOf(browser.m_webView);

		// The first show succeeds. A second show while the browser is visible returns false and
		// leaves page a loaded, as the last-loaded URL check below confirms.
		assertTrue(iglBrowser.showBrowser("http://game.test/a", 10, 20, 300, 200, 0x80336699));
		assertFalse(iglBrowser.showBrowser("http://game.test/b", 0, 0, 1, 1, 0xff000000));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		assertEquals(View.VISIBLE, view.getVisibility());
		// The view's alpha comes from the colour's top byte, 0x80 / 255 ≈ 0.502, while the WebView
		// background gets the same colour made opaque, 0xff336699.
		assertEquals(0x80 / 255f, view.getAlpha(), 1e-6);
		assertEquals(0xff336699, web.getBackgroundColor());
		assertEquals("http://game.test/a", web.getLastLoadedUrl());

		// history: the reset page, then two pages; back goes to the first, then to the engine
		web.pushEntryToHistory("about:blank");
		web.pushEntryToHistory("http://game.test/a");
		web.pushEntryToHistory("http://game.test/c");
		// From page c, back goes to page a inside the WebView, and the engine hears nothing.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(engine().contains("nativeHandleBack()"));
		// At page a the only earlier entry is the reset page, which does not count as history, so
		// back goes to the engine and goBack is not called again.
		activity.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(browser.m_webView.canGoBack());
		assertTrue(engine().contains("nativeHandleBack()"));

		// Returns false, so the WebView goes on with the navigation, and the URL is also passed to
		// the engine's handleRequest.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(browser.m_webView, "http://game.test/buy?item=1"));
		assertTrue(engine().contains("handleRequest(http://game.test/buy?item=1)"));

		// Alpha 0 makes the view invisible rather than drawing it fully transparent; any larger
		// alpha shows it again.
		assertTrue(iglBrowser.setAlpha(0f));
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(iglBrowser.setAlpha(0.5f));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(0.5f, view.getAlpha(), 1e-6);

		assertTrue(iglBrowser.hideBrowser());
		assertEquals(View.INVISIBLE, view.getVisibility());
		// Hiding a browser that is already hidden returns false, and so does setting its alpha.
		assertFalse(iglBrowser.hideBrowser());
		assertFalse(iglBrowser.setAlpha(1f));

		// A background colour with alpha 0 still loads the page but leaves the view invisible.
		assertTrue(iglBrowser.showBrowser("http://game.test/d", 0, 0, 100, 100, 0x00ffffff));
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertEquals("http://game.test/d", web.getLastLoadedUrl());
	}

	@Test
	public void textInputShowsFieldsFiltersTextAndReportsToEngine()
	{
		startGame();
		iglTextView tv = iglTextView.s_textView;

		// Single-line case: the keyboard field and its layout are used, and the pattern admits
		// only lowercase letters, @ and dots.
		iglTextView.ShowTextView("ab", 7, 0, false, "[a-z@.]*", 10, 20, 300, 40, true, false, null, 20f, 0xffffffff);
		assertEquals(View.VISIBLE, tv.m_keyboardLayout.getVisibility());
		assertEquals(View.VISIBLE, tv.m_keyboardText.getVisibility());
		assertEquals("ab", tv.m_keyboardText.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
				tv.m_keyboardText.getInputType());
		// Text given on show is not reported to the engine; only edits are.
		assertFalse(engine().contains("nativeUpdateText(ab)"));
		tv.m_keyboardText.append("@x");
		assertTrue(engine().contains("nativeUpdateText(ab@x)"));
		// "1" does not match the pattern, so the append is rejected, the text stays ab@x and
		// nothing is reported.
		tv.m_keyboardText.append("1");
		assertEquals("ab@x", tv.m_keyboardText.getText().toString());
		assertFalse(engine().contains("nativeUpdateText(ab@x1)"));
		// Both the DONE action and, further down, a back key seen before the IME tell the engine
		// the keyboard closed.
		tv.m_keyboardText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(engine().contains("nativeKeyboardClosed()"));
		iglTextView.HideTextView();
		assertEquals(View.INVISIBLE, tv.m_keyboardLayout.getVisibility());
		assertEquals(View.INVISIBLE, tv.m_keyboardText.getVisibility());

		ShadowLog.clear();
		// Multi-line case: these arguments switch to the edit-text field and its layout, with
		// autocorrect, sentence capitals and line breaks.
		iglTextView.ShowTextView("Hi", 0, 2, true, ".*", 0, 0, 600, 300, true, true, null, 24f, 0xff000000);
		assertEquals(View.VISIBLE, tv.m_editTextLayout.getVisibility());
		assertEquals(View.VISIBLE, tv.m_editText.getVisibility());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE, tv.m_editText.getInputType());
		tv.m_editText.append("\nthere");
		assertTrue(engine().contains("nativeUpdateText(Hi\nthere)"));
		tv.m_editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engine().contains("nativeKeyboardClosed()"));

		// As with the browser, alpha 0 makes the layout invisible, and a non-zero alpha shows it
		// again at that alpha.
		assertTrue(iglTextView.setAlpha(0f));
		assertEquals(View.INVISIBLE, tv.m_editTextLayout.getVisibility());
		assertTrue(iglTextView.setAlpha(0.25f));
		assertEquals(View.VISIBLE, tv.m_editTextLayout.getVisibility());
		assertEquals(0.25f, tv.m_editTextLayout.getAlpha(), 1e-6);

		iglTextView.HideTextView();
		assertEquals(View.INVISIBLE, tv.m_editTextLayout.getVisibility());
		// After the field is hidden, edits no longer reach the engine.
		tv.m_editText.append("!");
		assertFalse(engine().contains("nativeUpdateText(Hi\nthere!)"));
	}

	@Test
	public void audioFocusFollowsLifecycleAndSuspendsMusic()
	{
		startGame();
		// Starting the game requests audio focus by itself; the shadow records the last request
		// and its listener.
		ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
		ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
		assertNotNull(request);
		assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		assertTrue(iglAudioHelper.canWePlayMusic());

		// Calling the recorded listener directly acts out the system taking focus away and then
		// giving it back.
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(engine().contains("suspendMusicPlayback()"));
		assertFalse(iglAudioHelper.canWePlayMusic());
		request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(engine().contains("resumeMusicPlayback()"));

		// Pausing abandons focus through the same listener and bars music. The resume afterwards
		// returns the activity to running for teardown.
		controller.pause();
		assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
		assertFalse(iglAudioHelper.canWePlayMusic());
		controller.resume();
	}
}
