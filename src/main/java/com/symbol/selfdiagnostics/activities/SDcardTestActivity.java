/*
 * Runs the SD card diagnostic on screen and describes it to the rest of the app. onCreate clears
 * an AppContext flag and, when launched for a result, reads the read, write and space options from
 * the intent. It then builds an SDcardTester from those options and starts a TestTask. While the
 * test runs, touches show a progress toast, and back asks for confirmation before cancelling with
 * a result. Static accessors expose the tester, the running flag and the prompt dialog, and the
 * static getTest builds the DiagnosticTest entry without needing an activity instance.
 */
package com.symbol.selfdiagnostics.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.selfdiagnostics.R;

import common.AppContext;
import common.BaseActivity;
import common.CharCipher;
import common.DiagnosticTest;
import common.IdDecoder;
import common.LabelDecoder;
import common.MaskKeyProvider;
import common.NameDecoder;
import common.OffsetKeyProvider;
import common.PadKeyProvider;
import common.ResourceHelper;
import common.RootLayout;
import common.SDcardTester;
import common.SaltKeyProvider;
import common.SeedKeyProvider;
import common.ShiftKeyProvider;
import common.StringCharIterator;
import common.TestResultItem;
import common.TestTask;
import common.TextDecoder;
import common.TokenDecoder;
import common.XorKeyTable;

public class SDcardTestActivity extends BaseActivity implements View.OnTouchListener{

	public boolean testing;
	public SDcardTester tester;
	public Dialog promptDialog;
	public TestTask testTask;
	public ComponentName callingActivity;
	public Context context;
	public boolean started=false;
	/**
	 * Each option defaults to true, so a check is skipped only when the caller passes false under
	 * its key.
	 */
	public boolean readEnabled=true;
	public boolean writeEnabled=true;
	public boolean spaceEnabled=true;

	/**
	 * Stores the running state on the given activity and returns the same value, so a caller can
	 * set and test it in one expression.
	 */
	public static boolean setTestRunning(SDcardTestActivity activity, boolean running) {
		activity.testing = running;
		return running;
	}

	public static SDcardTester getTester(SDcardTestActivity activity) {
		return activity.tester;
	}

	public static Dialog getPromptDialog(SDcardTestActivity activity) {
		return activity.promptDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_s_dcard_test);

		context=this;

		// The AppContext flag name is assembled at runtime: each character code is raised by this
		// mask plus its position, then mapped back through its CharCipher.
		short mask = (short) (SeedKeyProvider.key() ^ 0xffffb99c);
		int[] chars = new int["".length()];
		StringCharIterator iterator = new StringCharIterator("");
		int index = 0;
		while (iterator.hasNext()) {
			int code = iterator.next();
			CharCipher cipher = CharCipher.forCode(code);
			chars[index] = cipher.fromCode(mask + index + cipher.toCode(code));
			index++;
		}
		AppContext.setFlag(new String(chars, 0, index), false);
		setTitle("");
		((RootLayout) findViewById(R.id.root_view)).setOnTouchListener(this);

		// Test options are only read when started by another activity.
		callingActivity=getCallingActivity();
		// getCallingActivity is non-null only when the activity was started for a result, so a
		// plain launch keeps all three checks on.
		Bundle extras = getIntent().getExtras();
		if(callingActivity!=null && extras!=null)
		{
			for (String key : extras.keySet())
			{
				int option = -1;
				// Keys are matched first by hash code and then by equals against a runtime-decoded
				// name, so a colliding key with a different name leaves option at -1 and is
				// ignored.
				switch(key.hashCode())
				{
				case -1155304465:
						if (key.equals(LabelDecoder.unscramble("", (short) (SaltKeyProvider.key() ^ 0x2b96),
                                (short) (SaltKeyProvider.key() ^ 0x5c74)))) {
							option = 2;
						}
						break;

				case -175877057:
						if (key.equals(TokenDecoder.decode("", (short) (SaltKeyProvider.key() ^ 0x795f)))) {
							option = 1;
						}
						break;

				case 1739536081:
						if (key.equals(LabelDecoder.unmask("", (short) (SaltKeyProvider.key() ^ 0x4597),
                                (short) (SaltKeyProvider.key() ^ 0x7c1f)))) {
							option = 0;
						}
						break;

				default:
						break;

				}
				// Option 0 sets read, 1 sets write and 2 sets space. For example, an extra mapping
				// the write key to false turns off only the write check. All other extras are
				// skipped.
				switch(option)
				{
				case 0:
						readEnabled = getIntent().getBooleanExtra(key,true);
						break;

				case 1:
						writeEnabled = getIntent().getBooleanExtra(key,true);
						break;

				case 2:
						spaceEnabled = getIntent().getBooleanExtra(key,true);
						break;

				default:
						break;

				}
			}
		}
		// The tester is built once from the final flag values before the task starts, so later
		// changes to the fields do not reach it.
		tester = SDcardTester.create(context,readEnabled,writeEnabled,spaceEnabled);
		// The task is given this activity and a null second argument, and it starts right away.
		testTask = new TestTask(this, null);
		testTask.execute();
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {
		Toast toast = Toast.makeText(this, R.string.test_in_progress_message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		View view = toast.getView();
		view.setBackgroundColor(ResourceHelper.getColor(getApplicationContext(), R.color.zebraBlue));
		TextView textView = (TextView)view.findViewById(android.R.id.message);
		textView.setTextSize(20);
		textView.setPadding(15, 10, 10, 10);
		toast.show();
		// Returning false leaves the event unconsumed, so other touch handling still sees it.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The superclass is not called, so back never closes the screen directly; only the
		// prompt's yes button can finish it.
		promptForCancel();
	}

	/**
	 * Puts the result code under a runtime-decoded key and returns the same intent so the call can
	 * be chained.
	 */
	private Intent withResultCode(Intent intent, int result) {
		intent.putExtra(TextDecoder.unscramble("", (short) (MaskKeyProvider.key() ^ 0x3264), (short)
                (MaskKeyProvider.key() ^ 0x7a2f)), result);
		return intent;
	}

	public void promptForCancel() {
		// Each call makes a new dialog and replaces the one held in promptDialog.
		promptDialog = new Dialog(SDcardTestActivity.this);
		promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		promptDialog.setContentView(R.layout.custom_dialog);
		// Not cancelable, so the dialog closes only through its two buttons.
		promptDialog.setCancelable(false);

		TextView heading = (TextView) promptDialog.findViewById(R.id.txt_dia1);
		TextView body = (TextView) promptDialog.findViewById(R.id.txt_dia2);
		Button yesButton = (Button) promptDialog.findViewById(R.id.btn_yes);
		Button noButton = (Button) promptDialog.findViewById(R.id.btn_no);

		heading.setText(getResources().getString(R.string.sdcard_plugin_name));
		body.setText(getResources().getString(R.string.cancel_prompt_message));

		yesButton.setOnClickListener(view -> {
           	promptDialog.cancel();
			// cancel(true) asks the task to stop. The result is set and the activity finished only
			// if the task then reports itself cancelled; otherwise the screen stays open.
			testTask.cancel(true);
			if(testTask.isCancelled()){
                Intent intent = new Intent();
				short mask = (short) (ShiftKeyProvider.key() ^ 0xffffcd96);
				short step = (short) (ShiftKeyProvider.key() ^ 0xfffff2a8);
				int[] chars = new int["".length()];
				StringCharIterator iterator = new StringCharIterator("");
				int index = 0;
				while (iterator.hasNext()) {
					int code = iterator.next();
					CharCipher cipher = CharCipher.forCode(code);
					int value = cipher.toCode(code);
					short[] table = XorKeyTable.keys;
					chars[index] = cipher.fromCode(value - (table[index % table.length] ^ index * step + mask));
					index++;
				}
                // Hands 105 back to the caller under a runtime-built key, with RESULT_FIRST_USER
                // as the result code.
                intent.putExtra(new String(chars, 0, index), 105);
				setResult(RESULT_FIRST_USER, intent);
				finish();
			}
        });

        noButton.setOnClickListener(view -> {
			// No dismisses the prompt and the test goes on.
        		promptDialog.cancel();
		});

        promptDialog.show();
	}


	/**
	 * Static, so it can describe the test without an activity. It reads strings and drawables
	 * through AppContext.getContext(), which must already be set.
	 */
	public static DiagnosticTest getTest() {
		short mask = (short) (MaskKeyProvider.key() ^ 0x601d);
		int[] chars = new int["".length()];
		StringCharIterator iterator = new StringCharIterator("");
		int index = 0;
		while (iterator.hasNext()) {
			int code = iterator.next();
			CharCipher cipher = CharCipher.forCode(code);
			chars[index] = cipher.fromCode(mask + mask + index + cipher.toCode(code));
			index++;
		}
		String testKey = new String(chars, 0, index);
		String name = SDcardTestActivity.class.getName();
		short mask1 = (short) (PadKeyProvider.key() ^ 0xffffb2a7);
		short step1 = (short) (PadKeyProvider.key() ^ 0xffffe5dc);
		int[] chars1 = new int["".length()];
		StringCharIterator iterator1 = new StringCharIterator("");
		int index1 = 0;
		while (iterator1.hasNext()) {
			int code = iterator1.next();
			CharCipher cipher = CharCipher.forCode(code);
			chars1[index1] = cipher.fromCode((index1 * step1 ^ mask1) + cipher.toCode(code));
			index1++;
		}
		String testTag = new String(chars1, 0, index1);
		// Arguments are the runtime-built key, this class's full name, the runtime-built tag, the
		// plugin's display name and an empty string.
		DiagnosticTest test = new DiagnosticTest(
                testKey,
                name,
                testTag,
                AppContext.getContext().getString(R.string.sdcard_plugin_name),
                ""
        );
		// Context.getDrawable exists only from Lollipop on, so earlier releases load the icon
		// through ResourceHelper.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			test.setIcon(ResourceHelper.getDrawable(AppContext.getContext(), R.drawable.sdcard));
		} else {
			test.setIcon(AppContext.getContext().getDrawable(R.drawable.sdcard));
		}
		test.setDescription(AppContext.getContext().getString(R.string.sdcard_test_description));
        test.setParameters(new String[]{});

        // Two properties pair runtime-decoded names with the total space and free space labels.
        test.addProperty(NameDecoder.decode("", (short) (SeedKeyProvider.key() ^ 0xfffff399)), AppContext.getContext().getString(R.string
				.total_space));
        test.addProperty(NameDecoder.unscramble("", (short) (OffsetKeyProvider.key() ^ 0x25eb)), AppContext.getContext().getString(R.string.free_space));

		short mask2 = (short) (PadKeyProvider.key() ^ 0xffff92fb);
		short step2 = (short) (PadKeyProvider.key() ^ 0xfffff66f);
		int[] chars2 = new int["".length()];
		StringCharIterator iterator2 = new StringCharIterator("");
		int index2 = 0;
		while (iterator2.hasNext()) {
			int code = iterator2.next();
			CharCipher cipher = CharCipher.forCode(code);
			chars2[index2] = cipher.fromCode(cipher.toCode(code) - (mask2 + index2) - step2);
			index2++;
		}
		// Three result items follow, for card detection, read and write, each tied to this test's
		// id and to this class name.
		test.addResultItem(new TestResultItem(new String(chars2, 0, index2), test.getId(), AppContext.getContext().getString(R.string.sdcard_detected), SDcardTestActivity
            .class.getName()));
		test.addResultItem(new TestResultItem(IdDecoder.decode("", (short) (ShiftKeyProvider.key() ^ 0xffffbfeb)), test.getId(), AppContext.getContext().getString(R.string.sdcard_read),
				SDcardTestActivity.class.getName()));
		test.addResultItem(new TestResultItem(TokenDecoder.unscramble("", (short) (SeedKeyProvider.key() ^ 0xffffdac5)), test.getId(), AppContext.getContext().getString(R.string.sdcard_write),
				SDcardTestActivity.class.getName()));
        // The state is set to the default before the descriptor is returned.
        test.setState(DiagnosticTest.defaultState());
		return test;
	}
}
