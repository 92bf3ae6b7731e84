/*
 * Robolectric tests that drive AirblockerActivity through its buttons and check what it leaves
 * behind: the hosts file, the texts on screen, toasts, dialogs and the intents it starts. They
 * share three pieces of outside state. The first is the hosts file, which writeHosts seeds and
 * awaitHosts polls because the writes land later. The second is the shadow package manager, which
 * install fills so that detection has apps to find. The third is the list of opted-out IDs that
 * the local OptOutServer collects. awaitHosts and awaitStatus poll because the activity's effects
 * arrive off the test thread.
 */
package pl.privotix.airblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import optout.OptOutServer;

@RunWith(RobolectricTestRunner.class)
public class AirblockerActivityTest {
	/**
	 * An absolute path on the test machine; the activity's writes are expected to land in this
	 * same file.
	 */
	private static final File HOSTS = new File("/system/etc/hosts");
	/**
	 * The entries that blocking appends and restoring deletes. awaitHosts matches them by
	 * substring, and no entry is a substring of another.
	 */
	private static final String[] AD_HOSTS = {"api.airpush.com", "ad.leadbolt.net", "ad.leadboltapps.net", "67.222.106.169"};

	private static void writeHosts(String text) throws Exception {
		// Without the folder, Files.write would throw NoSuchFileException on a fresh machine.
		HOSTS.getParentFile().mkdirs();
		// With default options Files.write creates or truncates, so each test starts from exactly
		// this text.
		Files.write(HOSTS.toPath(), text.getBytes());
	}

	/** The root shell writes on its own time: waits until each ad host stands on this many lines. */
	private static List<String> awaitHosts(int count) throws Exception {
		List<String> lines = null;
		// Up to 100 tries, 100 ms apart, so about ten seconds in all; the sleep sits in the update
		// clause, so it runs only after a read that failed.
		for (int tries = 0; tries < 100; tries++, Thread.sleep(100)) {
			lines = Files.readAllLines(HOSTS.toPath());
			boolean done = true;
			// The count must match exactly. With count 1, a host appended twice fails just as a
			// missing one does, and with count 0 any leftover line fails.
			for (String host : AD_HOSTS) done &= lines.stream().filter(line -> line.contains(host)).count() == count;
			if (done) return lines;
		}
		// fail throws AssertionError, so the return below only satisfies the compiler; lines holds
		// the last read, since the loop ran at least once.
		fail("Each ad host should stand on " + count + " lines of " + lines);
		return null;
	}

	private static String text(AirblockerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The opt-out posts run on their own thread: waits until the status no longer reads before. */
	private static String awaitStatus(AirblockerActivity activity, String before) throws Exception {
		// The check comes before the sleep, so a status that has already changed returns at once.
		// After 100 tries the unchanged text is returned, which leaves the caller's assertion to
		// fail.
		for (int tries = 0; tries < 100 && text(activity, R.id.effectTV).equals(before); tries++) {
			Thread.sleep(100);
			// Runs the tasks posted to the main looper, so the status update sent from the
			// background thread reaches the TextView.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(activity, R.id.effectTV);
	}

	/**
	 * Builds a minimal package with at most one activity, receiver and service; a null argument
	 * leaves that array null, so detection has to cope with missing arrays. The label "App " +
	 * name is what the list later shows as the app name.
	 */
	private static void install(String packageName, String activity, String receiver, String service) {
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = packageName;
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = packageName;
		pkg.applicationInfo.nonLocalizedLabel = "App " + packageName;
		if (activity != null) {
			pkg.activities = new ActivityInfo[] {new ActivityInfo()};
			pkg.activities[0].name = activity;
		}
		if (receiver != null) {
			pkg.receivers = new ActivityInfo[] {new ActivityInfo()};
			pkg.receivers[0].name = receiver;
		}
		if (service != null) {
			pkg.services = new ServiceInfo[] {new ServiceInfo()};
			pkg.services[0].name = service;
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
	}

	private static AirblockerActivity start() {
		// setup() runs create, start, postCreate, resume and visible, so the about dialog and the
		// first status are already in place.
		return Robolectric.buildActivity(AirblockerActivity.class).setup().get();
	}

	@Test
	public void startShowsAboutOnceAndWhetherAdsAreBlocked() throws Exception {
		// All four ad hosts are present, so the activity must open in the blocked state.
		writeHosts("127.0.0.1 localhost\n127.0.0.1 api.airpush.com\n127.0.0.1 ad.leadbolt.net\n127.0.0.1 ad.leadboltapps.net\n127.0.0.1 67.222.106.169\n");
		AirblockerActivity activity = start();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.description), shadowOf(about).getMessage().toString());
		assertEquals("Ads are already blocked !", text(activity, R.id.effectTV));
		assertEquals("Restore ads", text(activity, R.id.blockAirButton));
		// A second start within the same test must not show a new dialog, so the latest one is
		// still the first.
		start();
		assertEquals(about, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void blockAppendsMissingHostsAndRestoreDeletesThem() throws Exception {
		// Only one of the four is present, so blocking must append the other three and leave this
		// one on a single line.
		writeHosts("127.0.0.1 localhost\n127.0.0.1 ad.leadbolt.net\n");
		// A snapshot of the child processes, so that the shells spawned by the activity can be
		// counted afterwards.
		Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
		ActivityController<AirblockerActivity> controller = Robolectric.buildActivity(AirblockerActivity.class).setup();
		AirblockerActivity activity = controller.get();
		Button button = activity.findViewById(R.id.blockAirButton);
		assertEquals("Ads aren't blocked yet !", text(activity, R.id.effectTV));

		button.performClick();
		awaitHosts(1);
		assertEquals("Restore ads", button.getText().toString());

		button.performClick();
		// Only localhost remains, so restoring also removed the line that was there before
		// blocking, and nothing else.
		assertEquals(Arrays.asList("127.0.0.1 localhost"), awaitHosts(0));
		assertEquals("Block ads", button.getText().toString());

		Set<ProcessHandle> shells = ProcessHandle.current().children().collect(Collectors.toSet());
		shells.removeAll(before);
		// Both clicks must go through a single shell process.
		assertEquals(1, shells.size());
		controller.destroy();
		// Waits up to 10 s for that shell to exit after destroy; a TimeoutException fails the
		// test.
		shells.iterator().next().onExit().get(10, TimeUnit.SECONDS);
	}

	@Test
	public void detectListsAppsWithAdComponentsOnly() {
		AirblockerActivity activity = start();
		activity.findViewById(R.id.detectButton).performClick();
		assertEquals("No apps with Airpush detected", ShadowToast.getTextOfLatestToast());

		// Any one ad class, whether activity, receiver or service, is enough for a package to be
		// listed.
		install("com.example.game", "com.airpush.android.PushAds", null, null);
		install("com.example.radio", null, "com.Leadbolt.AdReceiver", null);
		install("com.example.notes", null, null, "com.bloatfreezer.Service");
		// This package has the same component as the game but must stay off the list, so its
		// package name alone excludes it.
		install("com.byq.nokia_snake_2", "com.airpush.android.PushAds", null, null);
		install("com.example.clean", "com.padx.Main", null, null);
		activity.findViewById(R.id.detectButton).performClick();
		ListView list = activity.findViewById(R.id.ListView);
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			// Each row is a Map keyed by these labels; joining them into a set makes the check
			// ignore the order of the rows.
			listed.add(row.get("App Name") + " " + row.get("Package Name"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("App com.example.game com.example.game",
				"App com.example.radio com.example.radio", "App com.example.notes com.example.notes")), listed);
		// The only toast is the empty-result one from the first click; a click that finds apps
		// shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void tappingListedAppAsksToUninstallIt() {
		install("com.example.game", "com.airpush.android.PushAds", null, null);
		AirblockerActivity activity = start();
		activity.findViewById(R.id.detectButton).performClick();
		shadowOf((ListView) activity.findViewById(R.id.ListView)).performItemClick(0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:com.example.game", intent.getDataString());
	}

	@Test
	public void rateOpensMarketPage() {
		AirblockerActivity activity = start();
		activity.findViewById(R.id.rateButton).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=pl.privotix.airblocker", intent.getDataString());
	}

	@Test
	public void imeiButtonOptsOutOnBothFormsAndOffersFeedback() throws Exception {
		HttpServer server = OptOutServer.start();
		try {
			AirblockerActivity activity = start();
			TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
			// A fixed ID, so that the server's record can be compared with it.
			shadowOf(telephony).setDeviceId("356938035643809");
			String before = text(activity, R.id.effectTV);
			activity.findViewById(R.id.blockByImeiButton).performClick();
			// The click returns before the posts end, so the screen never waits on the network.
			assertEquals(before, text(activity, R.id.effectTV));
			assertEquals("Airpush blocked successfully\nLeadBolt blocked Successfuly", awaitStatus(activity, before));
			// The order of the list shows that the Airpush form is posted before the LeadBolt
			// form.
			assertEquals(Arrays.asList("www.airpush.com 356938035643809", "opt.leadbolt.com 356938035643809"), OptOutServer.optedOut);

			AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.beta_request), shadowOf(request).getMessage().toString());
			request.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Runs what the button click posted before the started activity is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());

			// With no ID the server refuses both forms, so the status turns to failure and the
			// count stays at 2.
			shadowOf(telephony).setDeviceId(null);
			activity.findViewById(R.id.blockByImeiButton).performClick();
			// The current success text is passed as before, so the wait ends only when the failure
			// text replaces it.
			assertEquals("Airpush blocked unsuccessful\nLeadBolt blocked unsuccessful\n(Check internet connection)", awaitStatus(activity, text(activity, R.id.effectTV)));
			assertEquals(2, OptOutServer.optedOut.size());
		} finally {
			// Stops even when an assertion fails, so that port 80 is free for the next run.
			server.stop(0);
		}
	}
}
