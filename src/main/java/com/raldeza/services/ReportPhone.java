/*
 * Announces the caller's number aloud while a call rings. onCreate registers a call-state
 * listener, saves and clears the system default ringtone, and fills five maps from the digits "0"
 * to "9" to raw audio clips. On ringing, if the preferences allow it, onCallStateChanged starts an
 * optional intro clip and then the number's digits. Each digit is chained through a new MyListener
 * on completion, for playNum passes, and then a chosen ring loops. All of these share one
 * MediaPlayer field, play. Idle, off-hook and onDestroy stop it, and onDestroy also restores the
 * saved ringtone and unregisters the listener.
 */
package com.raldeza.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.raldeza.reportphone.view.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class ReportPhone extends Service {
	
	public  int  volume ;
	
	/**
	 * The system default ringtone as found in onCreate; onDestroy writes it back, which writes
	 * null if none was set.
	 */
	private Uri userRing;
	
	/**
	 * Static, so other classes can read it through isIsrun without binding: onCreate sets it true
	 * and onDestroy sets it false.
	 */
	public static boolean isrun=false;
	
	public  static boolean isIsrun() {
		return isrun;
	}
	public static void setIsrun(boolean isrun) {
		ReportPhone.isrun = isrun;
	}

	/**语音相关一些变量*/
	private HashMap<String, Integer> mymap = new HashMap<String, Integer>();
	private HashMap<String, Integer> mymapChild = new HashMap<String, Integer>();
	private HashMap<String, Integer> mymapWlns = new HashMap<String, Integer>();
	private HashMap<String, Integer> mymapYbns = new HashMap<String, Integer>();
	private HashMap<String, Integer> mymapEnglish = new HashMap<String, Integer>();
	/**
	 * Ringer mode read at each ringing; announcing happens only when it is RINGER_MODE_NORMAL.
	 */
	private int comeringType;//响铃模式
	/** 电话号码 */
	public String theincomingNumber = "";
	/** 电话管理监听器 */
	private TelephonyManager telephonyManager;
	private MyPhoneStateListener phoneListener;
	public boolean isComecall;
	/**
	 * The one player shared by the ringing branch, every MyListener, playRing and stopRing; each
	 * one releases the old player before making a new one, so only one clip sounds at a time.
	 */
	private MediaPlayer play;
	/**
	 * Milliseconds to sleep before each digit that follows a finished clip, read from the
	 * "voicespace" preference; 0 skips the sleep.
	 */
	public Long space;
	public boolean isRun;
	/**
	 * Ring from the "thering" preference, looped by playRing after the last pass; null means no
	 * ring.
	 */
	private Uri baohaoRing;
	public int ringType;
	/**
	 * Any message silences the ringer through the ITelephony object that getITelephony gets by
	 * reflection.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				getITelephony().silenceRinger();// 设置静音
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Binder returned by onBind; its stop and set methods do nothing.
	 */
	private Binder binder = new ReportBack.Stub() {
		@Override
		public void stop() throws RemoteException {

		}

		@Override
		public void set() throws RemoteException {

		}

	};

	@Override
	public void onCreate() {
		isrun=true;
		phoneListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// From here call-state changes arrive in MyPhoneStateListener.onCallStateChanged until
		// onDestroy passes LISTEN_NONE.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// The default ringtone is saved, then set to null while the service runs; it is cleared
		// only when one exists.
		userRing=RingtoneManager.getActualDefaultRingtoneUri     (this,RingtoneManager.TYPE_RINGTONE  );
		if(userRing!=null){
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, null);
		}
		// 加载普通数字语音
		mymap.put("0", R.raw.v0);
		mymap.put("1", R.raw.v1);
		mymap.put("2", R.raw.v2);
		mymap.put("3", R.raw.v3);
		mymap.put("4", R.raw.v4);
		mymap.put("5", R.raw.v5);
		mymap.put("6", R.raw.v6);
		mymap.put("7", R.raw.v7);
		mymap.put("8", R.raw.v8);
		mymap.put("9", R.raw.v9);
		// 加载童声语音
		mymapChild.put("0", R.raw.tong0);
		mymapChild.put("1", R.raw.tong1);
		mymapChild.put("2", R.raw.tong2);
		mymapChild.put("3", R.raw.tong3);
		mymapChild.put("4", R.raw.tong4);
		mymapChild.put("5", R.raw.tong5);
		mymapChild.put("6", R.raw.tong6);
		mymapChild.put("7", R.raw.tong7);
		mymapChild.put("8", R.raw.tong8);
		mymapChild.put("9", R.raw.tong9);

		mymapWlns.put("0", R.raw.wlns0);
		mymapWlns.put("1", R.raw.wlns1);
		mymapWlns.put("2", R.raw.wlns2);
		mymapWlns.put("3", R.raw.wlns3);
		mymapWlns.put("4", R.raw.wlns4);
		mymapWlns.put("5", R.raw.wlns5);
		mymapWlns.put("6", R.raw.wlns6);
		mymapWlns.put("7", R.raw.wlns7);
		mymapWlns.put("8", R.raw.wlns8);
		mymapWlns.put("9", R.raw.wlns9);

		mymapYbns.put("0", R.raw.ybns0);
		mymapYbns.put("1", R.raw.ybns1);
		mymapYbns.put("2", R.raw.ybns2);
		mymapYbns.put("3", R.raw.ybns3);
		mymapYbns.put("4", R.raw.ybns4);
		mymapYbns.put("5", R.raw.ybns5);
		mymapYbns.put("6", R.raw.ybns6);
		mymapYbns.put("7", R.raw.ybns7);
		mymapYbns.put("8", R.raw.ybns8);
		mymapYbns.put("9", R.raw.ybns9);

		mymapEnglish.put("0", R.raw.english4);
		mymapEnglish.put("1", R.raw.english5);
		mymapEnglish.put("2", R.raw.english6);
		mymapEnglish.put("3", R.raw.english7);
		mymapEnglish.put("4", R.raw.english8);
		mymapEnglish.put("5", R.raw.english9);
		mymapEnglish.put("6", R.raw.english10);
		mymapEnglish.put("7", R.raw.english11);
		mymapEnglish.put("8", R.raw.english12);
		mymapEnglish.put("9", R.raw.english13);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		System.out.println("offffff");
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, userRing);
		// Unregisters the listener, so no ringing after this can start a new player.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// With no idle or off-hook to come, the clip or ring that is sounding stops here.
		stopRing();
		isrun=false;
		super.onDestroy();
	}

	/**
	 * 电话管理监听器的业务逻辑
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
		Context context;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			
			switch(state){
				//空闲状态
				case TelephonyManager.CALL_STATE_IDLE:
					System.out.println("dddddddddddddddddd!!!");
					stopRing();
					break;
					//响铃状态
				case TelephonyManager.CALL_STATE_RINGING:
					
					String ringSetting=PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("thering", null);
					// The picker stores silence as "", which like no choice leaves no ring to loop.
					baohaoRing=ringSetting!=null&&ringSetting.length()>0?Uri.parse(ringSetting):null;
					// "1" announces every caller, "2" only numbers with no match in contacts, "3"
					// only numbers with a match; any other value, such as the default "00",
					// announces nothing.
					String range=PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("voicerange", "00");
					AudioManager audioManager=(AudioManager) getSystemService(AUDIO_SERVICE);
					comeringType=audioManager.getRingerMode();
					boolean judge;
					if("1".equals(range)){
						judge=true;
					}
					else if("2".equals(range)&&!queryContactor(incomingNumber)){
						judge=true;
					}
					else if("3".equals(range)&&queryContactor(incomingNumber)){
						judge=true;
					}
					else{
						judge=false;
					}
					if(judge&&(comeringType==AudioManager.RINGER_MODE_NORMAL)){
						// The preference is stored as a string of digits; an emptied box counts as 1.
						String yinliang=PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("yinliang", "1");
						volume=yinliang.length()>0?Integer.valueOf(yinliang):1;
						System.out.println(volume+"@@@@@@6666666666@@@@@@@");
						// Sets the music stream to the chosen level, with flags 0 so no volume UI
						// is shown; the clips then play at that level.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
						isComecall=PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getBoolean("comecall", true);
					// playNum is how many passes over the number to make, and playTime starts
					// counting again at 1 for this call.
					playNum=Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("voicetimes", "1"));
					playTime=1;
					String type=PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("voicetype", "000");
					space=Long.valueOf(PreferenceManager.getDefaultSharedPreferences(ReportPhone.this).getString("voicespace", "0"));
					System.out.println(type+"@@@@"+space);
					// voicetype "1" to "5" selects the digit voice map. Each map holds only the
					// keys "0" to "9", so only the digits of the number are announced.
					incomingNumber=incomingNumber.replaceAll("[^0-9]", "");
					if(!isComecall&&incomingNumber.length()==0){
						// No intro and no digit: there is nothing to announce.
					}
					else if(type.equals("1")){
						// With the intro, comingcall plays first and its listener gets posi -1, so
						// digit 0 follows. Without it, the first digit plays at once and the
						// listener gets posi 0. For "138" the second case plays "1" and then goes
						// on from position 1.
						if(isComecall){
							play = MediaPlayer.create(ReportPhone.this,
									R.raw.comingcall);
							play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, incomingNumber,mymapWlns));
						}
						else{
							play = MediaPlayer.create(ReportPhone.this,
									mymapWlns.get(incomingNumber.substring(0, 1)));
							play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, incomingNumber,mymapWlns));
						}
					}
					else if(type.equals("2")){
						if(isComecall){
							play = MediaPlayer.create(ReportPhone.this,
									R.raw.comingcall);
							play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, incomingNumber,mymapChild));
						}
						else{
							play = MediaPlayer.create(ReportPhone.this,
									mymapChild.get(incomingNumber.substring(0, 1)));
							play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, incomingNumber,mymapChild));
						}
					}
					else if(type.equals("3")){
						if(isComecall){
							play = MediaPlayer.create(ReportPhone.this,
									R.raw.comingcall);
							play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, incomingNumber,mymap));
						}
						else{
							play = MediaPlayer.create(ReportPhone.this,
									mymap.get(incomingNumber.substring(0, 1)));
							play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, incomingNumber,mymap));
						}
					}
					else if(type.equals("4")){
						if(isComecall){
							play = MediaPlayer.create(ReportPhone.this,
									R.raw.comingcall);
							play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, incomingNumber,mymapYbns));
						}
						else{
							play = MediaPlayer.create(ReportPhone.this,
									mymapYbns.get(incomingNumber.substring(0, 1)));
							play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, incomingNumber,mymapYbns));
						}
					}
					else if(type.equals("5")){
						if(isComecall){
							play = MediaPlayer.create(ReportPhone.this,
									R.raw.comingcall);
							play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, incomingNumber,mymapEnglish));
						}
						else{
							play = MediaPlayer.create(ReportPhone.this,
									mymapEnglish.get(incomingNumber.substring(0, 1)));
							play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, incomingNumber,mymapEnglish));
						}
					}
					
					// No player is made when there is nothing to announce or the type is not 1 to 5.
					if(play!=null){
					play.setVolume(volume, volume);
					play.start();}
				}
					break;
					//摘机的时候
				case TelephonyManager.CALL_STATE_OFFHOOK:
					System.out.println("ofofofofoofofoof!!!");
					// Answering the call ends any clip or ring that is still playing.
					isRun=false;
					stopRing();
					break;	
		}

			// Passes the state on to the platform listener once the switch is done.
			super.onCallStateChanged(state, incomingNumber);
		}

	}

	// 通过反射获取TelephonyManager内部的ITelephony对象
	public ITelephony getITelephony() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Class<TelephonyManager> c = TelephonyManager.class;

		Method getITelephonyMethod = null;
		try {
			getITelephonyMethod = c.getDeclaredMethod("getITelephony",
					(Class[]) null);
			getITelephonyMethod.setAccessible(true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		ITelephony iTelephony = null;
		try {
			iTelephony = (ITelephony) getITelephonyMethod.invoke(tManager,
					(Object[]) null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return iTelephony;
	}

	/**
	 * 语音播放完成监听器
	 */
	public class MyListener implements MediaPlayer.OnCompletionListener {
		private Context context;
		/**
		 * The digits-only number, the index of the next digit and the map of the chosen voice; the
		 * map stays the same for every link in the chain.
		 */
		private String phoneNumber;
		private int position;
		private HashMap<String, Integer> myMap;

		public MyListener(Context context,int posi, MediaPlayer mp,
				String phoneNumber,HashMap<String, Integer> myMap) {
			this.context = context;
			this.myMap=myMap;
			// Writes the player into the shared field, so stopRing and playRing act on whichever
			// clip is current.
			play = mp;
			this.phoneNumber = phoneNumber;
			// position is the index of the next digit to play, one past posi. After the intro
			// clip posi is -1, so digit 0 comes next. For "138", listeners run with posi 0, 1, 2,
			// giving position 1, 2, 3, and 3 equals the length, so that pass is over.
			if (posi != phoneNumber.length() + 1) {
				position = posi + 1;
			} else {
				posi = phoneNumber.length();
			}
			System.out.println("ffffffffffffffffff" + posi);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			// 判断播放到哪个电话号码了
			if (position != phoneNumber.length()) {
				System.out.println("ininininiin!!!");
				try {
					// The sleep runs on the thread that delivers the completion, before the next
					// clip is made.
					if(space!=0){
					Thread.sleep(space);}
					play.release();
					play = null;
					play = MediaPlayer.create(context,
							myMap.get(phoneNumber.substring(position, position + 1)));
					play.setVolume(volume, volume);
					play.start();
					// The next listener gets posi equal to this position, so its position is one
					// further on; the chain ends when position reaches the length.
					play.setOnCompletionListener(new MyListener(context,position, play,
							phoneNumber,myMap));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With playNum 2, the first pass ends with playTime 1, which is raised to 2 before
				// the number starts over; the second pass ends with playTime 2, so the ring
				// follows.
				if(playTime!=playNum){
					playTime++;
					play.release();
					play = null;
					if(isComecall){
						play = MediaPlayer.create(ReportPhone.this,
								R.raw.comingcall);
						play.setOnCompletionListener(new MyListener(ReportPhone.this,-1,play, phoneNumber,myMap));
					}
					else{
					// Without an intro to separate the passes, a fixed 2 second pause stands
					// between them.
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					play = MediaPlayer.create(ReportPhone.this,
							myMap.get(phoneNumber.substring(0, 1)));
					play.setOnCompletionListener(new MyListener(ReportPhone.this,0,play, phoneNumber,myMap));
					}
					play.setVolume(volume, volume);
					play.start();
				}
				else{
					System.out.println(	RingtoneManager.getActualDefaultRingtoneUri(ReportPhone.this, RingtoneManager.TYPE_RINGTONE )+"@@@@@");
					// With no ring chosen the announcement simply ends and play keeps the finished
					// player until stopRing.
					if (baohaoRing!=null){
					playRing(baohaoRing);}
				}
				
			}
		}

	}
	/**
	 * Releases the current clip and loops the given ring at the same volume until stopRing runs on
	 * idle, off-hook or destroy.
	 */
	public void playRing(Uri uri) {
		try {
			System.out.println(volume+"!!!!!!!!!");
			if(play!=null){
			play.release();}
			play = null;
			play = MediaPlayer.create(ReportPhone.this,uri);
			play.setVolume(volume, volume);
			play.setLooping(true);
			play.start();	 
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing when play is null; otherwise stops it if it is playing, releases it and clears
	 * the field so a later call starts fresh.
	 */
	public void stopRing() {
		if (play != null) {
			if (play.isPlaying()) {
				play.stop();
			}
			play.release();
			play = null;
		}
	}
	/**
	 * Queries contact phone rows whose NUMBER column equals the given string exactly and returns
	 * true if at least one row comes back; a number stored in another format gives no match.
	 */
	public  boolean queryContactor(String phoneNum){
		boolean judge=false;
		Cursor pCur = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null, 
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", 
				new String[]{phoneNum}, null);
		if (pCur.moveToFirst()){
			judge=true;
		}
		pCur.close();
		return judge;
	}
	/**
	 * Counts the passes over the number so far; onCompletion compares it with playNum.
	 */
	public int playTime=1;//当前已播放的次数
	public int playNum=1;//播放语音的次数


}
