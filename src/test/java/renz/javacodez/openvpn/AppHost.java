package renz.javacodez.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import renz.javacodez.openvpn.openvpncore.InjectorService;
import renz.javacodez.openvpn.sshcore.SSHTunnelCore;

/**
 * The system's part while the app runs under Robolectric: one instance of each service, created
 * when first started or bound and handed every start; the activities the app starts are created;
 * the VPN consent is granted; the main looper runs. Start and tests use it alike.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> started = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private Main main;
    private int startId;

    public AppHost() {
        // A new process: the app's singletons start empty.
        for (String[] f : new String[][] {{"renz.javacodez.openvpn.util.ConfigUtil", "instance"},
                {"de.blinkt.openvpn.core.ProfileManager", "instance"}})
            setStatic(f[0], f[1], null);
        InjectorService.isRunning = false;
        SSHTunnelCore.isAlive = false;
        SSHTunnelCore.log_history.clear();
        setStatic("de.blinkt.openvpn.core.VpnStatus", "mLastLevel", ConnectionStatus.LEVEL_NOTCONNECTED);
        bindable(InjectorService.class, null);
        bindable(OpenVPNService.class, OpenVPNService.START_SERVICE);
    }

    public static void setStatic(String cls, String name, Object value) {
        try {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(app, cls).setAction(action);
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
            service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    public Main startMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        run(200);
        return main;
    }

    /** Runs the app for ms milliseconds. */
    public void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the app until done is true or ms milliseconds have passed; returns done. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            pump();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (binds.stream().noneMatch(i::filterEquals)) // Robolectric lists binds as starts too
                service(AppHost.<Service>classOf(i)).onStartCommand(i, 0, ++startId);
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null)
                shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
            else started.add(Robolectric.buildActivity(AppHost.<Activity>classOf(i), i).setup().get());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent i) {
        try {
            return (Class<T>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The bottom bar's centre button. */
    public static View centre(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.space).findViewsWithText(found, "centre", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The first view of this class under root. */
    public static <T extends View> T first(View root, Class<T> cls) {
        return cls.cast(find(root, cls::isInstance));
    }

    /** The first view under root that shows this text. */
    public static View findByText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null)
                    return found;
            }
        return null;
    }
}
