/*
 * Robolectric tests of the Main preference screen, which reads and writes the default
 * SharedPreferences and ReportPhone's static run flag. Each test launches Main through launch(),
 * which ReportPhoneTest also calls. The tests check the list summaries against stored values,
 * store a choice made in a list dialog, and watch the runservice checkbox start and stop the
 * service. tearDown clears the run flag after every test, so a test that sets it cannot leave the
 * next launch showing the box checked.
 */
package com.raldeza.reportphone.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;

import com.raldeza.services.ReportPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Starts the launcher activity that the manifest declares, as the host does. */
	@SuppressWarnings("unchecked")
	public static Main launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest's launcher entry; with no such entry it is null and
		// the next line throws.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by the name the manifest gives, so the test follows whichever
		// activity is declared; the cast is unchecked, hence the suppression.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() drives create, start and resume, so the preferences exist before findPreference
		// is called; the cast throws if the launcher is not Main.
		return (Main) Robolectric.buildActivity(type, launcher).setup().get();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Each of the four list keys must show the fixed prefix followed by its label, with arguments
	 * in the order type, space, range, times.
	 */
	private static void assertLabels(Main main, String type, String space, String range, String times) {
		String[][] expected = {{"voicetype", type}, {"voicespace", space}, {"voicerange", range}, {"voicetimes", times}};
		for (String[] pair : expected) {
			assertEquals("当前选择：" + pair[1], main.findPreference(pair[0]).getSummary());
		}
	}

	@After
	public void tearDown() {
		// The flag is static, so without this reset a test that turns it on would change what the
		// next test's Main shows.
		ReportPhone.setIsrun(false);
	}

	@Test
	public void opensWithDefaultLabelsAndTheServiceSettings() throws Exception {
		Main main = launch();
		assertLabels(main, "温柔女声", "快速", "所有来电", "1次");
		assertFalse(((CheckBoxPreference) main.findPreference("runservice")).isChecked());
		// The labels shown are the values the service reads.
		assertEquals("1", prefs().getString("voicetype", null));
		assertEquals("0", prefs().getString("voicespace", null));
		assertEquals("1", prefs().getString("voicerange", null));
		assertEquals("1", prefs().getString("voicetimes", null));
		assertTrue(((CheckBoxPreference) main.findPreference("comecall")).isChecked());
		assertEquals("1", ((EditTextPreference) main.findPreference("yinliang")).getText());
		assertTrue(main.findPreference("thering") instanceof RingtonePreference);
	}

	@Test
	public void opensWithStoredLabelsAndRunningService() throws Exception {
		prefs().edit().putString("voicetype", "4").putString("voicespace", "500")
				.putString("voicerange", "3").putString("voicetimes", "0").commit();
		// Setting the flag before launch checks that Main reads it on creation to tick runservice.
		ReportPhone.setIsrun(true);
		Main main = launch();
		// The stored values "4", "500", "3" and "0" give these labels in turn, and "0" for
		// voicetimes gives the looping label.
		assertLabels(main, "一般女声", "慢速", "联系人来电", "循环报号");
		assertTrue(((CheckBoxPreference) main.findPreference("runservice")).isChecked());
	}

	@Test
	public void choicesAreStoredAndShown() throws Exception {
		Main main = launch();
		String[][] choices = {
				{"voicetype", "2", "当前选择：女童声"},
				{"voicespace", "200", "当前选择：中速"}, {"voicerange", "2", "当前选择：陌生来电"},
				{"voicetimes", "3", "当前选择：3次"}, {"voicetimes", "0", "当前选择：循环报号"}};
		for (String[] choice : choices) {
			ListPreference list = (ListPreference) main.findPreference(choice[0]);
			// The click opens the list dialog, and idling the main looper lets it show before it
			// is looked up.
			list.performClick(main.getPreferenceScreen());
			shadowOf(Looper.getMainLooper()).idle();
			// Dialog rows follow the order of the entry values, so the value's index is the row to
			// click; findIndexOfValue gives -1 for a value not in the list.
			int index = list.findIndexOfValue(choice[1]);
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
			// Idling again lets the choice reach the preference, so both the stored value and the
			// summary are set before the asserts.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(choice[1], prefs().getString(choice[0], null));
			assertEquals(choice[2], list.getSummary());
		}
		// autorun only stores its flag; the assert below expects it to start no service.
		main.findPreference("autorun").performClick(main.getPreferenceScreen());
		assertTrue(prefs().getBoolean("autorun", false));
		assertEquals(null, shadowOf(main).getNextStartedService());
	}

	@Test
	public void runserviceStartsAndStopsReportPhone() throws Exception {
		Main main = launch();
		CheckBoxPreference box = (CheckBoxPreference) main.findPreference("runservice");
		// The first click checks the box, starts the service and shows the opening toast;
		// getNextStartedService consumes that intent.
		box.performClick(main.getPreferenceScreen());
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals("com.raldeza.services.ReportPhone", started.getComponent().getClassName());
		// resolveService shows that the manifest declares the started service, not only that an
		// intent was sent.
		assertNotNull(main.getPackageManager().resolveService(started, 0));
		assertEquals("语音报号已打开", ShadowToast.getTextOfLatestToast());
		// The second click unchecks the box and must stop the same component.
		box.performClick(main.getPreferenceScreen());
		assertEquals(started.getComponent(), shadowOf(main).getNextStoppedService().getComponent());
		assertEquals("语音报号已关闭", ShadowToast.getTextOfLatestToast());
	}
}
