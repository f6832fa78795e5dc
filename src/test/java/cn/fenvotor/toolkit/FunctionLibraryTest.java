/*
 * Exercises FunctionLibrary's static helpers inside a running AppActivity under Robolectric. Each
 * test calls a helper, then reads back what it caused from Robolectric's shadows: the next started
 * intent, the last toast, vibrator time, media-scanner paths or shadowed system services. The
 * activity that @Before launches is where each started intent, preference file and system service
 * is looked up. close() in @After tears it down, so the next test starts fresh. install() and
 * write() set up the packages and files that the helpers are then expected to find.
 */
package cn.fenvotor.toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.brasavia.violinmaster.AppActivity;
import com.brasavia.violinmaster.Launch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FunctionLibraryTest {

	private ActivityController<AppActivity> app;
	private AppActivity activity;

	@Before
	public void launch() throws InterruptedException {
		// Launch.app() returns only once the synth streams, so every test starts with the app
		// fully resumed.
		app = Launch.app();
		activity = app.get();
	}

	@After
	public void close() {
		// Pause, stop and destroy run in the order Android uses, so the synth and its audio tracks
		// end before the next test launches another.
		app.pause().stop().destroy();
	}

	@Test
	public void analyticsEventsReachTheSdk() throws InterruptedException {
		FunctionLibrary.doEventPageStart("menu");
		FunctionLibrary.doEventByName("start");
		FunctionLibrary.doEventVaule("score", 3);
		FunctionLibrary.doEventPageEnd("menu");
		// The SDK counts the events in its settings when the session pauses, on a thread of its own.
		app.pause();
		SharedPreferences settings = activity.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
		// Polls up to 100 times at 50 ms, about five seconds, for the SDK's thread to write the
		// count; the assert then shows whether it came in time.
		for (int i = 0; i < 100 && !settings.contains("ekvc"); i++) {
			Thread.sleep(50);
		}
		// Of the four calls above, only two are expected in the count.
		assertEquals(2, settings.getInt("ekvc", 0));
		// Resumes so that close() finds the activity in the state its pause().stop().destroy()
		// chain starts from.
		app.resume();
	}

	@Test
	public void storeLinksOpenTheStoreOrLaunchTheInstalledApp() {
		// Each store link is a market URI: details?id= for a package, and search?q=pub: for a
		// developer name.
		FunctionLibrary.doRate();
		assertEquals("market://details?id=com.brasavia.violinmaster", nextStarted().getDataString());
		FunctionLibrary.doOpenStoreUrl("com.example.absent");
		assertEquals("market://details?id=com.example.absent", nextStarted().getDataString());
		FunctionLibrary.doListDeveloperApps("Maker");
		assertEquals("market://search?q=pub:Maker", nextStarted().getDataString());

		// A package counts as launchable only with an activity that has a MAIN/LAUNCHER filter, so
		// both are registered before doOpenStoreUrl is expected to start that activity instead of
		// the store.
		install("com.example.game", "Game", 0);
		ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		FunctionLibrary.doOpenStoreUrl("com.example.game");
		assertEquals(main, nextStarted().getComponent());
	}

	@Test
	public void emailAndVersionComeFromTheManifestAndStrings() {
		// The email subject appends this version text to its own: "Feedback" + " - v1.0".
		assertEquals(" - v1.0", FunctionLibrary.getVersion());
		assertEquals("1.0", FunctionLibrary.getCurVersionName());
		assertEquals(1, FunctionLibrary.getCurVersionCode());
		FunctionLibrary.doSendEmail();
		// The send intent arrives wrapped in the started intent's EXTRA_INTENT, as a chooser
		// carries it.
		Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"feedback@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Feedback - v1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void shakeVibratesForTheGivenMilliseconds() {
		FunctionLibrary.doShake(250);
		assertEquals(250, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void installedAppsListsThirdPartyAppsOnly() {
		install("com.example.game", "My Game", 0);
		install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
		String apps = FunctionLibrary.GetInstallApps();
		// The label "My Game" is expected as "MyGame", so spaces are dropped, and the package
		// flagged FLAG_SYSTEM is left out.
		assertTrue(apps, apps.contains("com.example.game;MyGame"));
		assertFalse(apps, apps.contains("com.example.system"));
	}

	@Test
	public void picturesAreMovedToScreenshotsAndShared() throws IOException {
		// Storage must be reported as mounted before the screenshots path resolves to the external
		// storage root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(root, FunctionLibrary.getScreenshotsPath());

		File picture = write(new File(activity.getCacheDir(), "picture.png"), "png");
		// copyToPhoto moves rather than copies: the file lands under DCIM/Screenshots, the cache
		// file is gone and the media scanner was told of the new path.
		assertTrue(FunctionLibrary.copyToPhoto(picture.getPath(), "shot.png"));
		File shot = new File(root + "/DCIM/Screenshots/shot.png");
		assertEquals("png", new String(Files.readAllBytes(shot.toPath())));
		assertFalse(picture.exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shot.getPath()));

		File other = write(new File(activity.getCacheDir(), "other.png"), "other");
		// A full path is copied to share.png in the external cache, and that file's URI is shared
		// with the title as its text.
		FunctionLibrary.doShareImage(other.getPath(), "title", "subject");
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		File shared = new File(activity.getExternalCacheDir(), "share.png");
		assertEquals(Uri.fromFile(shared), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("other", new String(Files.readAllBytes(shared.toPath())));
		assertEquals("title", share.getStringExtra(Intent.EXTRA_TEXT));

		// A bare file name is looked up in the screenshots folder, so the moved shot is shared
		// from where it lies.
		FunctionLibrary.doShareImage("shot.png", "title", "subject");
		share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deviceIdIsTheMacElseTheImeiElseTheSimSerial() {
		Application application = RuntimeEnvironment.getApplication();
		// READ_PHONE_STATE is granted so that the IMEI and SIM serial can be read at all.
		shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setSimSerialNumber("8986001");
		// The fallbacks, in order: "aa:bb:cc:dd:ee:ff" gives "wifi" plus the MAC without colons;
		// the MAC 02:00:00:00:00:00 and an empty MAC both fall to "imei" plus the device id; a
		// null id falls to "sn" plus the SIM serial; with none left, the result is empty.
		assertEquals("wifiaabbccddeeff", FunctionLibrary.GetDeviceIdentify());
		shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
		assertEquals("imei356938035643809", FunctionLibrary.GetDeviceIdentify());
		shadowOf(wifi).setMacAddress("");
		assertEquals("imei356938035643809", FunctionLibrary.GetDeviceIdentify());
		shadowOf(telephony).setDeviceId(null);
		assertEquals("sn8986001", FunctionLibrary.GetDeviceIdentify());
		shadowOf(telephony).setSimSerialNumber(null);
		assertEquals("", FunctionLibrary.GetDeviceIdentify());
	}

	@Test
	public void alertWebUrlAndOrientation() {
		FunctionLibrary.alert("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		FunctionLibrary.openWebUrl("https://example.com/help");
		assertEquals("https://example.com/help", nextStarted().getDataString());
		// The default qualifiers give portrait; "+land" switches the running configuration to
		// landscape.
		assertTrue(FunctionLibrary.isScreenOriatationPortrait());
		RuntimeEnvironment.setQualifiers("+land");
		assertFalse(FunctionLibrary.isScreenOriatationPortrait());
	}

	@Test
	public void memoryAndStorageAreMeasured() {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2048L << 20 is 2048 MiB in bytes, 2147483648, and is expected back as "2048.0", so
		// results are in MiB with one decimal.
		memory.totalMem = 2048L << 20;
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		assertEquals("2048.0", FunctionLibrary.getTotalMemory());
		assertEquals("512.0", FunctionLibrary.getMemoryFree());
		// Registers 1000000 blocks in all, 400000 free and 300000 available for the data dir. The
		// total is expected as blockCount × BLOCK_SIZE, formatted as Android formats file sizes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 300000);
		assertEquals(Formatter.formatFileSize(activity, 1000000L * ShadowStatFs.BLOCK_SIZE),
				FunctionLibrary.getInternalToatalSpace());
	}

	/**
	 * Pops the next intent the activity started; each call consumes one, so calls must follow the
	 * order of the helpers that started them.
	 */
	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Installs a package whose ApplicationInfo carries the given label and flags, the fields the
	 * helpers read through the package manager.
	 */
	private void install(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Writes the string's bytes in the platform charset and returns the same file, so a call can
	 * be used inline.
	 */
	private static File write(File file, String content) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes());
		}
		return file;
	}
}
