/*
 * Drives AudioCacheService under Robolectric from a command string and prints each AudioCache
 * broadcast as one line of action and extras. Robolectric only records started services, so
 * runStarted drains that queue itself, running each IntentService's onHandleIntent on the test
 * thread. It then idles the main looper so local broadcasts and posted results arrive. The static
 * helpers are shared with AudioCacheServiceTest, which calls listen before any command so no
 * broadcast is missed.
 */
package com.ak28.ahmed;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The start of AudioCacheService. The service is hosted code; here Robolectric stands in for
 * Android and this class does the host's part: it creates and binds the service, hands it each
 * command of the "commands" property (split on ';') as `am startservice` would, runs the services
 * it starts, and prints the broadcasts it sends.
 *
 * mvn -q test -Dtest=AudioCacheExample -Dcommands="START; DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
	/**
	 * Only actions with these suffixes are captured; any other broadcast, such as a loader's
	 * FILE_NOT_FOUND, is not printed.
	 */
	static final String[] EVENTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
			"DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"};

	@Test
	public void run() throws Exception
	{
		// Created and bound, as by an activity, before any command is sent.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create().bind();
		List<Intent> received = listen();
		// Start ids count up from 1, one for each command, as the system would number them.
		int startId = 0;
		for (String command : System.getProperty("commands", "START").split(";"))
		{
			// Empty pieces, such as the one after a trailing ';', are skipped.
			if (command.trim().length() > 0)
			{
				// flags 0 marks a first delivery, not a redelivery or retry.
				controller.get().onStartCommand(intentFor(command), 0, ++startId);
				runStarted();
			}
		}
		controller.destroy();
		// Runs anything started or posted while the service was being destroyed, so its broadcasts
		// are printed too.
		runStarted();
		for (Intent intent : received)
		{
			// Example: action "com.example.app.AudioCache.broadcast.DOWNLOADED" with extra
			// FROM_URI prints as "DOWNLOADED FROM_URI=..."; the order of extras follows the
			// bundle's key set.
			StringBuilder line = new StringBuilder(intent.getAction().replace("com.example.app.AudioCache.broadcast.", ""));
			for (String key : intent.getExtras().keySet())
			{
				line.append(' ').append(key.replace("com.example.app.extra.", "")).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
	}

	/**
	 * @return an intent to the service from "ACTION KEY=value ...", as `am startservice` makes it
	 */
	static Intent intentFor(String command)
	{
		String[] words = command.trim().split("\\s+");
		Intent intent = new Intent("com.example.app.AudioCache.action." + words[0]);
		for (int i = 1; i < words.length; ++i)
		{
			// Splitting at the first '=' only keeps later ones in the value, so "Q=a=b" yields
			// "a=b"; a word with no '=' gets an empty string.
			String[] pair = words[i].split("=", 2);
			String key = "com.example.app.extra." + pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			// Only exactly "true" or "false" become booleans; numbers and everything else stay
			// strings.
			if (value.equals("true") || value.equals("false"))
			{
				intent.putExtra(key, Boolean.parseBoolean(value));
			}
			else
			{
				intent.putExtra(key, value);
			}
		}
		return intent;
	}

	/**
	 * @return the AudioCache broadcasts, in the order they are received
	 */
	static List<Intent> listen()
	{
		// The list grows for as long as the receiver stays registered, which is never undone here.
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String event : EVENTS)
		{
			filter.addAction("com.example.app.AudioCache.broadcast." + event);
		}
		// The broadcasts carry CATEGORY_DEFAULT, and an IntentFilter matches only if it lists
		// every category of the intent.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Do what Android would: run each service that was started, let FileDeleteTask finish and
	 * deliver what was posted to the main thread, until nothing is left.
	 */
	static void runStarted() throws Exception
	{
		// AsyncTask work runs inline on the calling thread, so FileDeleteTask finishes before the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// getNextStartedService takes each intent off the queue; services started while another
		// one runs are picked up, because runService idles the looper before the next check.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			runService(next);
		}
	}

	/**
	 * Run the started intent service, as its worker thread would, and deliver its broadcasts.
	 */
	static void runService(Intent intent) throws Exception
	{
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// Only created, not started, so IntentService never spins up its worker thread and the
		// intent is handled here instead.
		ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create();
		// onHandleIntent is protected and abstract on IntentService; the reflective call still
		// dispatches to the subclass's override.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(worker.get(), intent);
		// Destroyed after one intent, as an IntentService stops itself once its queue is empty.
		worker.destroy();
		// LocalBroadcastManager delivers through the main looper, so idling it hands the service's
		// broadcasts to the receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
