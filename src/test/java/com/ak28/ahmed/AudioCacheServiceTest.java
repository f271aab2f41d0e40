/*
 * Checks AudioCacheService through its public methods and start commands, with a local HTTP server
 * supplying either audio or an HTML page. Each test gets a freshly created, unbound service and
 * records AudioCache broadcasts from the start. Commands and service runs go through the
 * AudioCacheExample helpers, so started services run synchronously on the test thread. The
 * assertions cover the broadcasts, files, notification and foreground state that result.
 */
package com.ak28.ahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * 100000 bytes is more than the 65536-byte buffer FileDownloader reads into, so every download
	 * here needs at least two reads.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String url;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception
	{
		// Serves audio, or a web page for a path that ends in .html
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = page ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
			// A fixed body length sends a Content-Length, so downloads know their total size.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, which differs from run to run.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
		// Created but not bound, unlike in AudioCacheExample.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Registered before any command, so the first broadcasts are captured too.
		received = AudioCacheExample.listen();
	}

	@After
	public void tearDown() throws Exception
	{
		// Delay 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
		// The next test starts with a new application, so with a new broadcast manager
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clears the static singleton, so the next getInstance builds a new manager.
		instance.set(null, null);
	}

	private void command(String command) throws Exception
	{
		// Every command uses start id 1, and all services it starts are run before returning.
		service.onStartCommand(AudioCacheExample.intentFor(command), 0, 1);
		AudioCacheExample.runStarted();
	}

	private List<String> events()
	{
		List<String> events = new ArrayList<String>();
		for (Intent intent : received)
		{
			events.add(intent.getAction().replace("com.example.app.AudioCache.broadcast.", ""));
		}
		return events;
	}

	private Intent last(String event)
	{
		// lastIndexOf gives -1 when the event never came, and get(-1) then throws, failing the
		// test.
		return received.get(events().lastIndexOf(event));
	}

	@Test
	public void bindGivesTheService()
	{
		assertSame(service, ((LocalBinder<?>)service.onBind(new Intent())).getService());
	}

	@Test
	public void downloadCachesTheFileOnceAndLeavesTheForeground() throws Exception
	{
		// Before any download, the item is absent, its playable path is the URL itself for
		// streaming, and its cached path is "".
		assertFalse(service.containsItem(url));
		assertEquals(url, service.getItemPath(url));
		assertEquals("", service.getCachedPath(url));

		command("DOWNLOAD FROM_URI=" + url);
		assertTrue(events().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		String path = service.getCachedPath(url);
		assertTrue(service.isCached(url));
		assertEquals(path, service.getItemPath(url));
		// The downloaded file must sit directly in the service's cache directory and hold exactly
		// the served bytes.
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

		// Queueing a URL that is already cached still returns true, but is answered with
		// ALREADY_IN_CACHE naming the existing file.
		assertTrue(service.queueDownload(url));
		AudioCacheExample.runStarted();
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra("com.example.app.extra.TO_PATH"));
		// No download is left running, so the service must have left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadOfAWebPageIsAnErrorForTheUrlAndAnEmptyUrlStartsNothing() throws Exception
	{
		String page = url.replace("a.mp3", "page.html");
		// The HTML response must fail: the ERROR broadcast names the URL in FILE and "text/html"
		// in its message, and no file is left at the item's path.
		assertTrue(service.download(page, false, false, null));
		AudioCacheExample.runStarted();
		Intent error = last("ERROR");
		assertEquals(page, error.getStringExtra("com.example.app.extra.FILE"));
		assertTrue(error.getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(service.isCached(page));
		assertFalse(new File(service.getCachedPath(page)).exists());

		// An empty FROM_URI must start no service at all.
		service.onStartCommand(AudioCacheExample.intentFor("DOWNLOAD FROM_URI="), 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void progressShowsUntilTheLastDownloadEnds() throws Exception
	{
		service.download(url, false, false, null);
		service.download(url.replace("a.mp3", "b.mp3"), false, false, null);
		// Runs only the first started service, so one download has finished while the other is
		// still pending.
		AudioCacheExample.runService(shadowOf(app).getNextStartedService());
		NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
		assertEquals(new File(service.getCachedPath(url)).getName(), notification.extras.getString(Notification.EXTRA_TEXT));
		// The notification must show the finished file's name, with progress equal to the full
		// byte count, while the service stays in the foreground.
		assertEquals(AUDIO.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertFalse(shadowOf(service).isForegroundStopped());

		AudioCacheExample.runStarted();
		// Once the second download has run too, the foreground must have ended.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void autoplaySendsTheIntentWhenDownloaded() throws Exception
	{
		// FLAG_IMMUTABLE keeps the PendingIntent's contents fixed, and it is sent as a global
		// broadcast that the application shadow records.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.download(url, false, true, play);
		AudioCacheExample.runStarted();
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void itemSettingsChangeTheItemAndBroadcastStatusChanges() throws Exception
	{
		service.setItemFlag(url, true);
		service.setItemProgress(url, 40);
		// Setting the flag alone makes the item count as cached, and setting progress sends no
		// broadcast.
		assertTrue(service.isCached(url));
		assertEquals(40, service.getCacheItem(url).progress);

		service.setItemProgressStatus(url, 50, CacheItem.CacheStatus.DOWNLOADING);
		service.setItemStatus(url, CacheItem.CacheStatus.ERROR);
		// SET_ITEM without a progress extra must leave the progress at 50.
		command("SET_ITEM FROM_URI=" + url + " STATUS=CANCELLED");
		assertEquals(50, service.getCacheItem(url).progress);
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : received)
		{
			assertEquals(url, intent.getStringExtra("com.example.app.extra.FILE"));
			statuses.add(intent.getStringExtra("com.example.app.extra.STATUS"));
		}
		// Exactly three broadcasts arrive, one for each status change, and every one names the URL
		// in FILE.
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "CANCELLED"), statuses);
	}

	@Test
	public void deleteRemovesTheFileOfACachedItemOnly() throws Exception
	{
		command("DOWNLOAD FROM_URI=" + url);
		String path = service.getCachedPath(url);
		command("DELETE FROM_URI=" + url);
		// DELETED must carry both the URL and the removed file's path.
		assertEquals(url, last("DELETED").getStringExtra("com.example.app.extra.FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra("com.example.app.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// A second delete finds nothing cached and returns false.
		assertFalse(service.deleteCachedFile(url));
	}

	@Implements(NetworkChecker.class)
	public static class ShadowOfflineNetworkChecker
	{
		@Implementation
		public static boolean isNetworkAvailable()
		{
			return false;
		}
	}

	@Test
	@Config(shadows = ShadowOfflineNetworkChecker.class)
	public void deleteWorksOffline() throws Exception
	{
		// A real file, so the test can check that it is deleted.
		File file = File.createTempFile("offline", ".mp3");
		// cache is reached directly because the test shares the service's package.
		service.cache.setLocalPath(url, file.getPath());
		service.setItemFlag(url, true);
		// Drains anything started or posted by the setters before the delete command.
		AudioCacheExample.runStarted();
		command("DELETE FROM_URI=" + url);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void theOldestDownloadedFileIsDeletedPastTheSizeLimit() throws Exception
	{
		File file = File.createTempFile("oldest", ".mp3");
		service.cache.setLocalPath(url, file.getPath());
		service.setItemFlag(url, true);
		// The URL is the oldest item, and each loop step adds one more, e.g. for a limit of N the
		// map reaches N+1 items, so the URL is evicted.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i)
		{
			service.setItemProgress(url + i, 0);
		}
		AudioCacheExample.runStarted();
		// The eviction must surface as a DELETED broadcast with the evicted file's path.
		assertEquals(file.getPath(), last("DELETED").getStringExtra("com.example.app.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.containsItem(url));
	}

	@Test
	public void aNullCacheRemovesItsRegistryEntry()
	{
		AudioCacheMap map = new AudioCacheMap(1, null);
		AudioCacheService.registerCache("r.cache", map);
		assertSame(map, AudioCacheService.findCache("r.cache"));
		// Registering null must remove the entry, so a later lookup finds nothing.
		AudioCacheService.registerCache("r.cache", null);
		assertNull(AudioCacheService.findCache("r.cache"));
	}

	@Test
	public void aSavedCacheLoadsMergedWithTheItemsInMemory() throws Exception
	{
		service.setItemFlag(url, true);
		service.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);
		// ONLY_IF_CHANGED=true is sent after items were changed, so the save must still happen.
		command("SAVE_CACHE FILENAME=main.cache ONLY_IF_CHANGED=true");
		assertEquals("main.cache", last("SAVED").getStringExtra("com.example.app.extra.FILENAME"));
		controller.destroy();
		// Clears the registration left from the save, so the next service finds no map for that
		// name.
		AudioCacheService.registerCache("main.cache", null);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// An item that exists only in memory, which must survive the load.
		service.setItemProgress("other", 0);
		command("LOAD_CACHE FILENAME=main.cache");
		assertEquals("main.cache", last("LOADED").getStringExtra("com.example.app.extra.FILENAME"));
		assertEquals("main.cache", service.currentCacheFile);
		assertTrue(service.isCached(url));
		// After loading, the service uses main.cache and holds both the saved URL and the item
		// added in memory.
		assertTrue(service.containsItem("other"));

		command("LOAD_CACHE FILENAME=missing.cache");
		// A missing file must end in an AudioCache ERROR broadcast.
		assertEquals("ERROR", events().get(events().size() - 1));
	}

	@Test
	public void aLoadAskedForWhileSavingStartsAfterTheSave() throws Exception
	{
		service.onStartCommand(AudioCacheExample.intentFor("SAVE_CACHE FILENAME=q.cache"), 0, 1);
		service.onStartCommand(AudioCacheExample.intentFor("LOAD_CACHE FILENAME=q.cache"), 0, 2);
		Intent saver = shadowOf(app).getNextStartedService();
		// Only the saver has started; the load is held back while the save runs.
		assertNull(shadowOf(app).peekNextStartedService());
		AudioCacheExample.runService(saver);
		AudioCacheExample.runStarted();
		// The load starts once the save finishes, so SAVED arrives before LOADED.
		assertEquals(Arrays.asList("SAVED", "LOADED"), events());
	}

	@Test
	public void aCacheLoadedToMergeIsMergedAndItsFileDeleted() throws Exception
	{
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setLocalPath(url, "/cached/a.mp3");
		other.setDownloaded(url, true);
		File file = app.getFileStreamPath("other.cache");
		other.writeTo(file);

		// Started directly, as the service would start a loader, with MERGE_AND_DELETE set.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra("com.example.app.extra.FILENAME", "other.cache")
				.putExtra("com.example.app.extra.MERGE_AND_DELETE", true));
		AudioCacheExample.runStarted();
		assertEquals("other.cache", last("LOADED").getStringExtra("com.example.app.extra.FILENAME"));
		// The merged item's path must now be served by the service.
		assertEquals("/cached/a.mp3", service.getCachedPath(url));
		assertFalse(file.exists());
		// The merge must consume the file and drop the map registered for it.
		assertNull(AudioCacheService.findCache("other.cache"));
	}

	@Test
	public void aDownloadForAnotherCacheIsWrittenToThatCacheFile() throws Exception
	{
		service.switchCache("a.cache", false);
		service.download(url, false, false, null);
		// The switch happens before the download runs, so the download finishes while a different
		// cache is current.
		service.switchCache("b.cache", false);
		AudioCacheExample.runStarted();
		assertTrue(events().contains("DOWNLOADED"));
		AudioCacheMap saved = new AudioCacheMap(10, null);
		// Read back into a fresh map, a.cache must list the URL as cached, with its file on disk.
		saved.readFrom(app.getFileStreamPath("a.cache"));
		assertTrue(saved.isCached(url));
		assertTrue(new File(saved.getCachedPath(url)).exists());
	}
}
