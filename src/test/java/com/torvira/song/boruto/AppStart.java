package com.torvira.song.boruto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's start on this machine, where Robolectric is the host (no device or emulator): starts
 * the launcher activity, or the one named by -Dactivity, as the launcher does, runs the services it
 * starts, lets it lay out and writes the window to target/NAME.png. Not part of the test suite:
 * surefire runs it only when asked for (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("activity", "Dashboard_000");
		Class<? extends Activity> activityClass = Class.forName(name.contains(".") ? name : "com.torvira.song.boruto." + name).asSubclass(Activity.class);

		// The device's decoders: every source plays for ten seconds
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The service the audio screens bind
		bindable(AudioCacheService.class);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), activityClass);
		Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
		runStartedServices();
		// Two seconds for the work on other threads (the images Glide loads) and the main looper
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Glide's cross-fade starts at the first draw
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		decor.draw(new Canvas(bitmap));
		String png = "target/" + activityClass.getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + activityClass.getName() + " (" + activity.getTitle() + "); window written to " + png);
	}


	/** The services the host runs, one instance a class, as on a device, for one application. */
	private static final Map<String, Service> running = new HashMap<String, Service>();
	/** The classes whose binding the host serves. */
	private static final Set<String> bound = new HashSet<String>();
	private static Application host;


	/** The class's one running instance, created (with the intent) if it is not running yet. */
	private static Service instance(String name, Intent intent) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		if (application != host)
		{
			running.clear();
			bound.clear();
			host = application;
		}
		Service service = running.get(name);
		if (service == null)
		{
			service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
			running.put(name, service);
		}
		return service;
	}


	/**
	 * Serves bindService of an intent for the class alone with the binder of its running instance
	 * (the one runStartedServices uses); call it before a screen binds. Returns the instance.
	 */
	static <T extends Service> T bindable(Class<T> serviceClass) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), serviceClass);
		Service service = instance(serviceClass.getName(), intent);
		bound.add(serviceClass.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			intent, new ComponentName(service, serviceClass), service.onBind(intent));
		return serviceClass.cast(service);
	}


	/**
	 * Does the host's part for started services: each intent goes to its service's one instance
	 * (created on the first), an IntentService's worker runs it to the end, then the main looper
	 * delivers what was broadcast.
	 */
	static void runStartedServices() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService())
		{
			String name = intent.getComponent().getClassName();
			Service service = instance(name, intent);
			if (intent.getAction() == null && bound.contains(name))
			{
				// Robolectric lists a bindService intent (no action here) with the started ones
				continue;
			}
			service.onStartCommand(intent, 0, 1);
			if (service instanceof IntentService)
			{
				shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
