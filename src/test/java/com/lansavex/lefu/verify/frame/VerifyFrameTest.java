package com.lansavex.lefu.verify.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lansavex.lefu.verify.annotation.Verify;
import com.lansavex.lefu.verify.util.ErrorState;
import com.lansavex.lefu.verify.util.Type;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The forgot-password screens' gate: the submit button is allowed only when every @Verify field
 * passes, and verify() names the first failing field with its ErrorState code.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyFrameTest {

	/** Fields as UIForgotPassword2 declares them. */
	static class Screen {
		@Verify
		TextView custom = new TextView(RuntimeEnvironment.getApplication());
		@Verify(type = Type.ID_CARD)
		EditText idCard = new EditText(RuntimeEnvironment.getApplication());
		@Verify(type = Type.PASSWORD)
		EditText password = new EditText(RuntimeEnvironment.getApplication());
		EditText unchecked = new EditText(RuntimeEnvironment.getApplication());
	}

	@Test
	public void submitIsAllowedOnlyWhenEveryFieldPasses() {
		Screen screen = new Screen();
		final List<Boolean> allowed = new ArrayList<Boolean>();
		final List<String> errors = new ArrayList<String>();
		VerifyFrame frame = new VerifyFrame();
		frame.register(screen);
		frame.setOnAllowSubmitListener(new VerifyFrame.OnAllowSubmitListener() {
			@Override
			public void onAllowSubmit(boolean allow) {
				allowed.add(allow);
			}
		});
		frame.setOnErrorListener(new VerifyFrame.OnErrorListener() {
			@Override
			public void onError(View source, int errId) {
				errors.add(source.getClass().getSimpleName() + ":" + errId);
			}
		});

		screen.custom.setText("商户甲");
		screen.idCard.setText("11010119900307123X");
		screen.password.setText("abcdefgh");
		assertFalse(frame.verify());
		assertEquals("EditText:" + ErrorState.TYPE_ERROR, errors.get(0));
		screen.password.setText("abcd1234");
		assertTrue(allowed.get(allowed.size() - 1));
		assertTrue(frame.verify());

		screen.idCard.setText("1101011990");
		assertFalse(allowed.get(allowed.size() - 1));
		screen.idCard.setText("110101199003071234");
		screen.custom.setText("");
		assertFalse(frame.verify());
		assertEquals("TextView:" + ErrorState.NOT_NULL_ERROR, errors.get(1));

		// Fields without @Verify are not watched; after destroy nothing is.
		int calls = allowed.size();
		screen.unchecked.setText("x");
		frame.destroy();
		screen.custom.setText("商户乙");
		assertEquals(calls, allowed.size());
	}
}
