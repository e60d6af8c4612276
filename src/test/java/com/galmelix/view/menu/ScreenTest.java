/*
 * Tests the screen framework on its own, with no server: layouts loaded from ui/dat files become
 * NoviceScreens on the GameContext stack. Key presses go through GameView.pressKey and one
 * handleKeys frame, and move the focus along the links the layout gives each control, or go to an
 * open popup menu. Further tests cover the login form's Android fields and TextLayout's wrapping
 * of markup.
 */
package com.galmelix.view.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import com.galmelix.Client;
import com.galmelix.markup.Image;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameActivity;
import com.galmelix.view.canvas.GameView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The screen framework: shipped layouts, the screen stack, key focus and a control's popup menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final GameContext stack = GameContext.getInstance();
	private NoviceScreen login;

	@Before
	public void openLogin() {
		// A GameView over a fresh activity is built before any layout loads, and the reset clears
		// screens left by earlier tests.
		new GameView(Robolectric.buildActivity(GameActivity.class).get());
		stack.reset();
		login = open("login", 20);
	}

	private NoviceScreen open(String name, int id) {
		// Loads the .ui layout and its .dat data under the given id, then returns the screen the
		// stack now holds under that id.
		LayoutLoader.getInstance().loadLayout("ui/dat/" + name + ".ui", id, true, "ui/dat/" + name + ".dat");
		return stack.getScreen(id);
	}

	/** One frame of the game loop with a key down (11 up, 13 down, 10 left, 12 right, 17 ok, 18 back). */
	private void key(int code) {
		GameView.pressKey(code);
		// One frame on the stack's own key handling, without the map.
		stack.handleKeys();
	}

	@Test
	public void aLayoutBuildsAScreenWhoseControlsAreFoundByDataType() {
		// Data types login.dat gives login.ui's controls, and the controls' classes.
		int[] ids = { 51, 52, 67, 53, 54, 55, 56 };
		Class<?>[] kinds = { TaskHelper.class, TaskHelper.class, ActionButton.class, ActionButton.class,
				ActionButton.class, ActionButton.class, ActionButton.class };
		java.util.Set<BaseSprite> found = new java.util.HashSet<>();
		for (int i = 0; i < ids.length; i++) {
			BaseSprite control = login.findChildById(ids[i]);
			assertTrue("id " + ids[i], kinds[i].isInstance(control) && control.getType() == ids[i]);
			// found.add makes sure no two ids lead to the same control.
			assertTrue(login.getChildren().contains(control) && found.add(control));
		}
		assertNull(login.findChildById(999));
		// The control the layout marks focused is 51.
		assertSame("the control the layout marks focused", login.findChildById(51), login.currentChild);
	}

	@Test
	public void keysMoveTheFocusAlongTheLayoutsLinks() {
		// 51 -down-> 52 -down-> 67 -down-> 53 -right-> 54 -right-> 55 (no right link) -left-> 54 -up-> 67
		int[][] steps = { { 13, 52 }, { 13, 67 }, { 13, 53 }, { 12, 54 }, { 12, 55 }, { 12, 55 }, { 10, 54 }, { 11, 67 } };
		for (int[] step : steps) {
			BaseSprite from = login.currentChild;
			key(step[0]);
			BaseSprite to = login.findChildById(step[1]);
			assertSame("key " + step[0] + " to " + step[1], to, login.currentChild);
			assertTrue(to.isFocused());
			// The old control loses focus unless the key left the focus on it.
			assertEquals(from == to, from.isFocused());
		}
	}

	@Test
	public void theStackOpensFindsAndClosesScreens() {
		NoviceScreen about = open("about", 209);
		assertSame(about, stack.getCurrentScreen());
		assertSame("a screen below the top is still found", login, stack.getScreen(20));
		// Back pops the top screen and leaves the one below it in place.
		key(18);
		assertSame("back closes the top screen", login, stack.getCurrentScreen());
		assertNull(stack.getScreen(209));
		NoviceScreen again = open("login", 20);
		// Loading id 20 again builds a new screen instead of reusing the open one.
		assertNotSame("opening an open id replaces the screen", login, again);
		stack.popScreen();
		// After the last pop the stack is empty and reports itself closed.
		assertNull(stack.getCurrentScreen());
		assertFalse(stack.isOpen());
	}

	@Test
	public void aControlsPopupMenuTakesTheKeysAndReturnsTheChosenCommand() {
		// Three downs move the focus from 51 to 53, the button that owns the menu.
		key(13);
		key(13);
		key(13);
		BaseSprite button = login.findChildById(53);
		button.menu.show(new String[] { "甲", "乙" }, new int[] { 101, 102 });
		button.menu.open();
		key(13);
		assertSame("the open menu takes the keys, not the focus", button, login.currentChild);
		assertEquals(102, button.menu.getSelectedCommand());
		// Entries are 甲, 乙 and the added back item; from 乙, two downs go to back and then wrap to
		// 甲.
		key(13);
		key(13);
		assertEquals("down from the last item wraps to the first", 101, button.menu.getSelectedCommand());
		// Up from 甲 wraps to the back item.
		key(11);
		assertEquals("the back item the menu adds", 167837753, button.menu.getSelectedCommand());
		key(17);
		assertFalse("choosing back closes the menu", button.menu.isOpen());
		// The focus is still on 53, so right moves it to 54.
		key(12);
		assertSame("keys move the focus again", login.findChildById(54), login.currentChild);
	}

	@Test
	public void theLoginFormHidesThePasswordAndTakesAShorterTextAfterATooLongOne() {
		// OK on the focused field 51 opens the login form.
		key(17);
		List<EditText> fields = Client.views(Client.form(), EditText.class);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, fields.get(1).getInputType());
		// 20 characters first, then a shorter text, which the field must keep whole.
		fields.get(0).setText("abcdefghijklmnopqrst");
		fields.get(0).setText("alice1");
		assertEquals("alice1", fields.get(0).getText().toString());
	}

	@Test
	public void markupWrapsWithoutLosingACharacterAndTagsAloneMakeNoImage() {
		TextLayout text = TextLayout.getInstance();
		int w = GameView.textStyle.charWidth('甲');
		text.load("甲甲甲");
		// At twice the character width, the first line takes two characters and the third goes
		// onto a second line.
		Image wrapped = text.render(2 * w);
		// the unwrapped image keeps the wrap's line break: all three characters, on two lines
		Image all = text.toBitmap();
		assertEquals(3 * w, all.getWidth());
		assertEquals(wrapped.getHeight(), all.getHeight());
		// Colour and size tags with no text render nothing, so both calls return null.
		text.load("</#ff0000></@3>");
		assertNull(text.render(100));
		assertNull(text.toBitmap());
	}
}
