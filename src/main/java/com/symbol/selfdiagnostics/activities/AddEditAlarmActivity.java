/*
 * Hosts the alarm editing fragment in one of two modes read from the launching intent: mode 1
 * edits a reminder passed in the intent, and mode 2 first creates a new alarm in the repository.
 * onCreate reads the mode, then sets the action bar title through resolveTitle, and only after
 * that builds the fragment through loadAlarm, so both methods switch on the same field. The back
 * button, the home button and leaving the app all go through goBack. For a new alarm goBack lets
 * the fragment handle leaving, and otherwise it just finishes.
 */
package com.symbol.selfdiagnostics.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;

import com.symbol.selfdiagnostics.R;
import com.symbol.selfdiagnostics.service.LoadAlarmsService;

import common.AlarmEditFragment;
import common.AlarmRepository;
import common.BaseActivity;
import common.CharCipher;
import common.LabelDecoder;
import common.MaskKeyProvider;
import common.NameDecoder;
import common.OffsetKeyProvider;
import common.Reminder;
import common.SaltKeyProvider;
import common.SeedKeyProvider;
import common.ShiftKeyProvider;
import common.StringCharIterator;
import common.TextDecoder;

/**
 * Activity to host a {@link AlarmEditFragment}.
 */
@SuppressWarnings("ConstantConditions")
public final class AddEditAlarmActivity extends BaseActivity {

	/**
	 * Set once in onCreate from an int extra that defaults to 0; any value other than 1 or 2 makes
	 * resolveTitle throw before any alarm is loaded.
	 */
	public int mode;
	/**
	 * Either newly added or recovered from the fragment manager; goBack relies on it being set in
	 * mode 2.
	 */
	public AlarmEditFragment fragment;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_alarm);

		Intent intent = getIntent();
		// The extra's name is built at runtime: each character code is raised by twice this mask
		// plus its position, then mapped back through the CharCipher picked for that character.
		short mask = (short) (SeedKeyProvider.key() ^ 0xffffc09b);
		int[] chars = new int["".length()];
		StringCharIterator iterator = new StringCharIterator("");
		int index = 0;
		while (iterator.hasNext()) {
			int code = iterator.next();
			CharCipher cipher = CharCipher.forCode(code);
			chars[index] = cipher.fromCode(mask + mask + index + cipher.toCode(code));
			index++;
		}
		mode = intent.getIntExtra(new String(chars, 0, index), 0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Called before the fragment is created, so a missing or unknown mode fails here rather
		// than in loadAlarm.
		getSupportActionBar().setTitle(resolveTitle());
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.zebraBlue)));

		// A recreated activity keeps its restored fragment and adds no alarm.
		if (getSupportFragmentManager().findFragmentById(R.id.edit_alarm_frag_container) == null) {
			fragment = AlarmEditFragment.newInstance(loadAlarm());
			getSupportFragmentManager().beginTransaction().add(R.id.edit_alarm_frag_container, fragment).commit();
		} else {
			// After recreation the field is re-pointed at the restored instance, so goBack still
			// reaches a fragment.
			fragment = (AlarmEditFragment) getSupportFragmentManager().findFragmentById(R.id.edit_alarm_frag_container);
		}
	}

	/**
	 * Supplies the reminder for a fresh fragment. Mode 1 takes a Parcelable extra. Mode 2 inserts
	 * an alarm through AlarmRepository, starts LoadAlarmsService and wraps the returned id in a
	 * Reminder. Any other mode throws IllegalStateException, whose message puts this class's
	 * simple name between two runtime-built parts.
	 */
	private Reminder loadAlarm() {
		switch (mode) {
			case 1:
				return getIntent().getParcelableExtra(TextDecoder.decode("", (short) (MaskKeyProvider.key() ^ 0x261a),
                        (short) (MaskKeyProvider.key() ^ 0x6562)));
			case 2:
				long newId = AlarmRepository.getInstance(this).addAlarm();
				LoadAlarmsService.launchLoadAlarmsService(this);
				return new Reminder(newId);
			default: {
				short mask = (short) (SeedKeyProvider.key() ^ 0xffffdc0d);
				int[] chars = new int["".length()];
				StringCharIterator iterator = new StringCharIterator("");
				int index = 0;
				while (iterator.hasNext()) {
					int code = iterator.next();
					CharCipher cipher = CharCipher.forCode(code);
					chars[index] = cipher.fromCode(cipher.toCode(code) - (mask + index));
					index++;
				}
				String prefix = new String(chars, 0, index);
				short mask1 = (short) (SaltKeyProvider.key() ^ 0x7d5c);
				int[] chars1 = new int["".length()];
				StringCharIterator iterator1 = new StringCharIterator("");
				int index1 = 0;
				while (iterator1.hasNext()) {
					int code = iterator1.next();
					CharCipher cipher = CharCipher.forCode(code);
					chars1[index1] = cipher.fromCode((mask1 ^ index1) + cipher.toCode(code));
					index1++;
				}
				String suffix = new String(chars1, 0, index1);
				throw new IllegalStateException(prefix + AddEditAlarmActivity.class.getSimpleName() + suffix);
			}
		}
	}

	/**
	 * Maps mode 1 to the edit title and mode 2 to the add title; other modes throw in the same way
	 * as loadAlarm.
	 */
	private String resolveTitle() {
		switch (mode) {
			case 1:
				return getString(R.string.edit_alarm);
			case 2:
				return getString(R.string.add_alarm);
			default: {
				short mask = (short) (SaltKeyProvider.key() ^ 0x7daa);
				int[] chars = new int["".length()];
				StringCharIterator iterator = new StringCharIterator("");
				int index = 0;
				while (iterator.hasNext()) {
					int code = iterator.next();
					CharCipher cipher = CharCipher.forCode(code);
					chars[index] = cipher.fromCode(cipher.toCode(code) - (mask + mask + mask + index));
					index++;
				}
				String prefix = new String(chars, 0, index);
				short mask1 = (short) (OffsetKeyProvider.key() ^ 0x658a);
				short step1 = (short) (OffsetKeyProvider.key() ^ 0x6a89);
				int[] chars1 = new int["".length()];
				StringCharIterator iterator1 = new StringCharIterator("");
				int index1 = 0;
				while (iterator1.hasNext()) {
					int code = iterator1.next();
					CharCipher cipher = CharCipher.forCode(code);
					chars1[index1] = cipher.fromCode(cipher.toCode(code) - (index1 * step1 ^ mask1));
					index1++;
				}
				String suffix = new String(chars1, 0, index1);
				throw new IllegalStateException(prefix + AddEditAlarmActivity.class.getSimpleName() + suffix);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				// No break follows, but this is the only case; the item is still passed to the
				// superclass and its result returned.
				goBack();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * For a new alarm the fragment decides how to leave through handleBack; for an edit the
	 * activity simply finishes.
	 */
	private void goBack() {
		if (mode == 2) {
			fragment.handleBack();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass handling runs first and goBack runs after it.
		super.onBackPressed();
		goBack();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Logs at error level under a runtime-decoded tag and message, then leaves through goBack
		// like the back button.
		Log.e(LabelDecoder.decode("", (short) (SaltKeyProvider.key() ^ 0x12d0), (short) (SaltKeyProvider.key
                () ^ 0x2acf)), NameDecoder.decode("", (short) (ShiftKeyProvider.key() ^ 0xffff9c11)));
		goBack();
	}
}
