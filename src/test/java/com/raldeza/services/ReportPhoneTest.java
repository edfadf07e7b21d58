/*
 * Robolectric tests of how the ReportPhone service announces incoming calls. startFromMain serves
 * contacts and ringtones from Provider, records every MediaPlayer created and gives each clip a
 * length. It then clicks runservice in Main and builds the service from the intent Main started.
 * Each test writes preferences, sets the call state through TelephonyManager's shadow, and uses
 * ring() to run the main looper for a minute. It then compares the ordered list of clips played,
 * with resource clips shown by entry name and others by URI.
 */
package com.raldeza.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.raldeza.reportphone.view.Main;
import com.raldeza.reportphone.view.MainTest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReportPhoneTest {

	/**
	 * This ring is given one hour of length, so after the one-minute idle in ring() it is still
	 * playing and its end can be checked.
	 */
	private static final String RING = "content://ringtones/2";

	/** Answers the contacts lookup for one stored number, and gives its ringtones an audio type. */
	public static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has a single number column, and the first selection argument is taken as
			// the dialled number.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
			// Only 10086 counts as a stored contact; any other number gives an empty cursor.
			if ("10086".equals(args[0])) {
				cursor.addRow(new Object[] {args[0]});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI this provider serves reports an audio type, ringtones included.
			return "audio/ogg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The create listener fills this in creation order, so the list follows playback order; ring()
	 * clears it first.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Holds the service started in setup so tests can bind to it and destroy it.
	 */
	private ServiceController<? extends Service> controller;

	/** Opens Main, turns announcing on and creates the service that Main started. */
	@Before
	@SuppressWarnings("unchecked")
	public void startFromMain() throws Exception {
		Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
		// The same class serves the ringtones authority, where RING lives.
		Robolectric.setupContentProvider(Provider.class, "ringtones");
		// A known system ringtone lets the last test check that it is cleared while the service
		// runs and restored after destroy.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, "content://ringtones/1");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// MediaInfo takes a length and a preparation delay in ms: 3600000 for RING, 500 for every
		// other clip, and no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
				new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(RING)) ? 3600000 : 500, 0));
		Main main = MainTest.launch();
		// Robolectric records the start request but does not run the service, so the next lines
		// build it from that intent.
		main.findPreference("runservice").performClick(main.getPreferenceScreen());
		Intent started = shadowOf(main).getNextStartedService();
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
		// create() runs, then onStartCommand with flags 0 and start id 1.
		controller = Robolectric.buildService(type, started).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		ReportPhone.setIsrun(false);
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private void callState(int state, String number) {
		// The shadow stores the state and number and notifies the listeners the service
		// registered.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
	}

	/** Rings with the given number and lets the announcement run; returns the clips played. */
	private List<String> ring(String number) throws ReflectiveOperationException {
		// DataSource keeps its path in a private field, so reflection reads it.
		Field path = DataSource.class.getDeclaredField("dataSource");
		path.setAccessible(true);
		players.clear();
		callState(TelephonyManager.CALL_STATE_RINGING, number);
		// One minute covers many 500 ms clips, while RING keeps playing past it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		List<String> clips = new ArrayList<>();
		for (MediaPlayer player : players) {
			Uri source = Uri.parse((String) path.get(shadowOf(player).getDataSource()));
			// Resource URIs end in a numeric id, which is turned into its entry name such as
			// "comingcall"; other URIs stay as text.
			clips.add("android.resource".equals(source.getScheme())
					? app.getResources().getResourceEntryName(Integer.parseInt(source.getLastPathSegment()))
					: source.toString());
		}
		return clips;
	}

	private ShadowMediaPlayer.State lastState() {
		// The newest player is the one playing last; this throws if no player was created.
		return shadowOf(players.get(players.size() - 1)).getState();
	}

	@Test
	public void announcesRingingCallThenLoopsTheChosenRing() throws Exception {
		prefs().putString("voicetype", "2").putBoolean("comecall", true).putString("voicetimes", "2")
				.putString("yinliang", "3").putString("thering", RING).commit();
		// For "138" each pass is the intro and the clips for 1, 3 and 8; voicetimes "2" gives two
		// passes, after which RING plays.
		assertEquals(Arrays.asList("comingcall", "tong1", "tong3", "tong8", "comingcall", "tong1", "tong3", "tong8", RING),
				ring("138"));
		// The yinliang value "3" is applied to the music stream.
		assertEquals(3, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(ShadowMediaPlayer.State.STARTED, lastState());
		// Answering the call must end the ring player.
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals(ShadowMediaPlayer.State.END, lastState());
	}

	@Test
	public void loopRepeatsUntilTheCallEnds() throws Exception {
		// "0" loops the announcement, so with 500 ms clips the minute yields more than four clips.
		prefs().putString("voicetimes", "0").commit();
		List<String> clips = ring("5");
		assertTrue(clips.size() > 4);
		assertEquals(Arrays.asList("comingcall", "wlns5", "comingcall", "wlns5"), clips.subList(0, 4));
		// Going idle must end the loop's player.
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(ShadowMediaPlayer.State.END, lastState());
	}

	@Test
	public void rangeAndRingerModeDecideWhoIsAnnounced() throws Exception {
		// With range "2" a number outside contacts is announced and the contact 10086 is not;
		// range "3" below reverses this.
		prefs().putString("voicerange", "2").commit();
		assertEquals(Arrays.asList("comingcall", "wlns5"), ring("5"));
		assertEquals(Arrays.asList(), ring("10086"));
		prefs().putString("voicerange", "3").commit();
		assertEquals(Arrays.asList(), ring("5"));
		// The contact's digits 1, 0, 0, 8, 6 follow the intro in order.
		assertEquals(Arrays.asList("comingcall", "wlns1", "wlns0", "wlns0", "wlns8", "wlns6"), ring("10086"));
		prefs().putString("voicerange", "1").commit();
		// With range "1" any caller qualifies, yet vibrate mode alone keeps the call silent.
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(Arrays.asList(), ring("5"));
	}

	@Test
	public void withoutIntroTheDigitsStartAtOnce() throws Exception {
		// With comecall false, the first clip is the first digit's and no intro comes first.
		prefs().putString("voicetype", "5").putBoolean("comecall", false).commit();
		assertEquals(Arrays.asList("english5", "english7", "english12"), ring("138"));
	}

	@Test
	public void plainInputsWithNoClipDoNotCrashTheService() throws Exception {
		// As on a phone, the empty path that the picker stores for silence can't be opened.
		ShadowMediaPlayer.addException(DataSource.toDataSource(""), new IOException("no such file"));
		// With no voicetype, an empty volume and an empty ring, ringing must play nothing and not
		// crash the service.
		prefs().remove("voicetype").putBoolean("comecall", false).putString("yinliang", "").putString("thering", "").commit();
		assertEquals(Arrays.asList(), ring("5"));
		prefs().putString("voicetype", "1").commit();
		// An empty number plays nothing, even with a voice chosen.
		assertEquals(Arrays.asList(), ring(""));
		// The "+" gets no clip; only 8 and 5 are played.
		assertEquals(Arrays.asList("wlns8", "wlns5"), ring("+85"));
	}

	@Test
	public void savesTheRingtoneWhileRunningAndStopsOnDestroy() throws Exception {
		// The start in setup has set the static flag.
		assertTrue(ReportPhone.isrun);
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		// onBind must return a binder that converts to ReportBack.
		assertNotNull(ReportBack.Stub.asInterface(controller.get().onBind(new Intent())));
		// Destroying restores the saved ringtone and clears the flag, so a later ring plays
		// nothing.
		controller.destroy();
		assertEquals("content://ringtones/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertFalse(ReportPhone.isrun);
		assertEquals(Arrays.asList(), ring("138"));
	}
}
