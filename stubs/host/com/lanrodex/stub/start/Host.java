package com.lanrodex.stub.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the Android system around the app under Robolectric: it starts the activity of
 * the manifest's launcher filter, starts the activities and services that the app itself starts,
 * delivers activity results, runs the main looper while the app works, and shows each screen
 * (its visible texts, and a PNG under target/screens). Bound services are created by
 * Robolectric itself (robolectric.bindRealServices); scheduled jobs start their service.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Intent> startIntents = new HashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final File screens = new File("target/screens");
    private int startId;
    private int shot;

    /** Starts the launcher activity and runs the app for the given time. */
    public Host launch(long millis) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch, null);
        return run(millis);
    }

    /** Installs the apps a phone has for sharing, mail and links (Robolectric lists none by itself). */
    public Host phoneApps() {
        phoneApp("com.example.messages", Intent.ACTION_SEND, null, "*/*");
        phoneApp("com.example.mail", Intent.ACTION_SENDTO, "mailto", null);
        phoneApp("com.example.browser", Intent.ACTION_VIEW, "https", null);
        return this;
    }

    private void phoneApp(String packageName, String action, String scheme, String type) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null)
            filter.addDataScheme(scheme);
        try {
            if (type != null)
                filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The activity on top, or null when every activity has finished. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Lets the app run for the given real time, doing the system's part as it goes; on a busy
     * machine it runs on until the main looper has had a turn for every 20 ms of it.
     */
    public Host run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long turns = millis / 20;
        do {
            turns--;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runJobs();
            startServices();
            startActivities();
            finishActivities();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end || turns > 0);
        return this;
    }

    /** Clicks the view with the given id on the top screen (or its dialog), as a user would. */
    public Host click(int id) {
        View view = find(id);
        if (view == null)
            throw new IllegalStateException("no view " + app.getResources().getResourceEntryName(id) + " on " + top());
        view.performClick();
        return this;
    }

    public View find(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView().findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    /** Prints the visible texts of the top screen and its dialog, and writes a PNG of them. */
    public List<String> show(String name) {
        List<String> texts = new ArrayList<>();
        Activity activity = top();
        if (activity == null)
            return texts;
        View root = activity.getWindow().getDecorView();
        collect(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("== screen " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
        write(root, name);
        if (dialog != null && dialog.isShowing())
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        return texts;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private void write(View view, String name) {
        if (view.getWidth() == 0 || view.getHeight() == 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        screens.mkdirs();
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (caller != null)
                for (ActivityController<? extends Activity> c : stack)
                    if (c.get() == caller)
                        c.pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            startIntents.put(controller, intent);
            controller.setup();
        } catch (ClassNotFoundException e) {
            // Another app's activity (a browser, a share target): the system would open it.
            System.out.println("== outside activity: " + intent);
        }
    }

    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("== outside activity: " + intent);
                continue;
            }
            start(intent, top());
        }
    }

    private void finishActivities() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing())
                continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            Intent intent = startIntents.remove(controller);
            Activity caller = i > 0 ? stack.get(i - 1).get() : null;
            if (caller != null && !caller.isFinishing()) {
                try {
                    shadowOf(caller).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a result
                }
            }
            controller.pause().stop().destroy();
            if (wasTop && caller != null && !caller.isFinishing())
                stack.get(i - 1).restart().resume();
        }
    }

    /** Runs the jobs the app scheduled (JobIntentService work) by starting their service. */
    private void runJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            app.startService(new Intent().setComponent(job.getService()));
        }
    }

    @SuppressWarnings("unchecked")
    private void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                // Another app's service (Google Play services): not on this host.
                System.out.println("== outside service: " + intent);
                continue;
            }
            Service bound = boundService(component);
            if (bound != null) {
                bound.onStartCommand(intent, 0, ++startId);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(component);
            try {
                if (controller == null) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(component, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                System.out.println("== outside service: " + intent);
            }
        }
    }

    /** The instance Robolectric created when the app bound the service, if it did. */
    private static Service boundService(ComponentName component) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object real = field(instrumentation, "realBoundServices");
            Map<?, ?> records = (Map<?, ?>) field(real, "records");
            Object record = records.get(component);
            return record == null ? null : (Service) field(record, "service");
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
