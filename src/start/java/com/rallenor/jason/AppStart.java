/*
 * Runs the app under Robolectric as a device would, from arguments read one per line from a file.
 * After parsing, it restores saved shared preferences and sets up the device, then starts the
 * first activity. A loop then runs in real time. On each turn sync advances the main looper and
 * hostStep drains started intents into launch, answers permission requests and pops finishing
 * activities. hostStep also prints the screen, while due --at actions go through act. The activity
 * stack, the pending for-result entries and the sync clock are shared by all of these, so
 * everything must run on the test thread.
 */
package com.rallenor.jason;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The start: plays the Android host for the app under Robolectric, outside the test suite
 * (README: ./start). It creates App, starts the launcher activity (or --activity, with --extra
 * string extras, as `am start` would), grants the permissions a screen asks for as a user tapping
 * Allow (but --deny ones), runs the main looper in real time for --seconds, brings up each activity
 * the app starts, delivers activity results, runs the --at actions, and prints each screen that
 * comes to the front with its texts, and its dialogs and toasts. The app's shared preferences are
 * kept in target/start-data between runs, as a device keeps them (--clear-data drops them).
 */
// native graphics: drawing visible windows with the legacy shadows is too slow for real time
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final String PACKAGE = "com.rallenor.jason";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in launch order; the last one is the front activity that top, act and
     * printScreen read.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Object[]> forResult = new ArrayList<>(); // {requester, requestCode, started activity or null}
    /**
     * getLastRequestedPermission keeps returning the same request object on every turn, so a
     * request is answered only the first time add accepts it.
     */
    final Set<Object> answeredRequests = new HashSet<>();
    /**
     * Actions keyed by their --at time in seconds, sorted so the main loop takes the earliest
     * first; several actions at one time keep their argument order.
     */
    final TreeMap<Double, List<String>> actions = new TreeMap<>();
    final Set<String> denied = new HashSet<>();
    long startMillis;
    /**
     * Wall-clock time of the last sync, from which the next looper advance is measured.
     */
    long last;
    /**
     * Text of the last printed screen, so an unchanged screen is printed only once.
     */
    String lastScreen = "";
    /**
     * Toast count already reported, compared with ShadowToast's running count.
     */
    int toastsSeen;

    @Test
    public void start() throws Exception {
        // The file is read once, so argument order decides the result: a later --activity or
        // --seconds overrides an earlier one, and unknown arguments are skipped.
        List<String> args = Files.readAllLines(Path.of(System.getProperty("start.argsFile", "target/start.args")));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        // Default target is the first activity the package manager resolves for the launcher
        // intent; --activity replaces only the class name, and the intent keeps any extras.
        String activity = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        double seconds = 15;
        boolean clearData = false;
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("--activity")) {
                activity = args.get(++i);
                // A leading dot names a class inside the package: ".Main" becomes the package name
                // followed by ".Main".
                activity = activity.startsWith(".") ? PACKAGE + activity : activity;
            } else if (arg.equals("--extra")) {
                // Split on the first '=' only, so a value may itself hold '=': "q=a=b" gives key q
                // and value "a=b".
                String[] pair = args.get(++i).split("=", 2);
                intent.putExtra(pair[0], pair[1]);
            } else if (arg.equals("--esa")) {
                String[] pair = args.get(++i).split("=", 2);
                // The value is split on commas into a String[] extra: "ids=1,2" gives {"1","2"}.
                intent.putExtra(pair[0], pair[1].split(","));
            } else if (arg.equals("--seconds")) {
                seconds = Double.parseDouble(args.get(++i));
            } else if (arg.equals("--deny")) {
                String permission = args.get(++i);
                // Short names get the platform prefix: CAMERA becomes android.permission.CAMERA.
                // Any name with a dot is kept as given, so it can match custom permissions.
                denied.add(permission.contains(".") ? permission : "android.permission." + permission);
            } else if (arg.equals("--at")) {
                // Both the time and the action are consumed, so "--at 2.5 click:ok" schedules
                // click:ok for the first turn after 2500 ms.
                actions.computeIfAbsent(Double.parseDouble(args.get(++i)), k -> new ArrayList<>()).add(args.get(++i));
            } else if (arg.equals("--log")) {
                ShadowLog.stream = System.out;
            } else if (arg.equals("--clear-data")) {
                clearData = true;
            }
        }
        Path saved = Path.of("target/start-data/shared_prefs");
        Path prefs = new File(app.getDataDir(), "shared_prefs").toPath();
        if (clearData) {
            // With no source, copy only empties the saved directory. The restore below then clears
            // the app's prefs and copies nothing back.
            copy(null, saved);
        }
        // Must run before the activity starts, so the app reads the preferences of the previous
        // run.
        copy(saved, prefs);
        // a phone has a front camera
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // keys (D-pad) as on a TV box: not in touch mode, so views take focus
        new android.app.Instrumentation().setInTouchMode(false);
        // the device's media framework: any source plays as a 10-minute stream, ready after 0.5 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 500));

        intent.setAction(Intent.ACTION_MAIN).setClassName(PACKAGE, activity);
        startMillis = System.currentTimeMillis();
        // An Application context needs FLAG_ACTIVITY_NEW_TASK to start an activity. Robolectric
        // only records the intent, and the first hostStep builds it through launch.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        last = startMillis;
        // Each turn sleeps 20 ms and then advances the looper by the real time elapsed. The run
        // ends after the given seconds, even if actions are still queued.
        while (System.currentTimeMillis() - startMillis < seconds * 1000) {
            Thread.sleep(20);
            sync();
            hostStep();
            // An action is due once its time in ms has elapsed: 2.5 is due at 2500 ms. Every due
            // entry runs in this turn, with a sync after each action so its posted work happens
            // before the next.
            while (!actions.isEmpty() && actions.firstKey() * 1000 <= System.currentTimeMillis() - startMillis) {
                for (String action : actions.pollFirstEntry().getValue()) {
                    print("> " + action);
                    try {
                        act(action);
                    } catch (RuntimeException e) {
                        print("action failed: " + e);
                    }
                    sync();
                }
            }
        }
        // Waits for pending SharedPreferences apply() writes to reach disk, so the copy below
        // saves them.
        QueuedWork.waitToFinish();
        copy(prefs, saved);
        print("end of run");
    }

    /**
     * Moves the main looper's clock on by the real time gone since the last call (at most 100 ms, so
     * that a slow machine makes a slower device rather than a run that never catches up), running
     * what falls due.
     */
    void sync() {
        long now = System.currentTimeMillis();
        // The clock never moves by more than 100 ms per call. If 350 ms of real time have passed,
        // the looper moves only 100 ms, and the other 250 ms are lost rather than caught up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(now - last, 100)));
        last = now;
    }

    /** One turn of the host: starts, results, permissions, finishing activities, screen output. */
    void hostStep() throws Exception {
        Intent started;
        // Drains every intent recorded since the last turn, including ones started from activities
        // created in this loop.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult result = shadowOf(app).peekNextStartedActivityForResult();
            Activity requester = null;
            int requestCode = -1;
            // The for-result queue is matched by identity with the started intent and taken off
            // only on a match, so both queues stay aligned.
            if (result != null && result.intent == started) {
                shadowOf(app).getNextStartedActivityForResult();
            }
            // A negative request code means no result is wanted. Otherwise the front activity is
            // taken as the requester, since launch has not yet pushed the new one.
            if (result != null && result.intent == started && result.requestCode >= 0) {
                requester = top();
                requestCode = result.requestCode;
            }
            launch(started, requester, requestCode);
        }
        // Iterates over a copy, because finishing an activity removes its controller from the
        // stack during the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answeredRequests.add(request)) {
                // the system's permission dialog pauses the activity while it shows
                controller.pause();
                print("permissions asked by " + name(activity) + ": " + Arrays.toString(request.requestedPermissions)
                        + (denied.isEmpty() ? " allowed" : " denied: " + denied));
                answerPermissions(activity, request, denied);
                controller.resume();
            }
            // Teardown goes in this order: remove from the stack, pause only if it was in front
            // (launch already paused and stopped the ones below), stop, destroy, deliver its
            // result, and bring back the new front activity.
            if (activity.isFinishing()) {
                boolean wasTop = activity == top();
                stack.remove(controller);
                print("finished " + name(activity) + " (result " + shadowOf(activity).getResultCode() + ")");
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                deliverResult(activity);
                if (wasTop && top() != null) {
                    // The uncovered activity goes through onRestart and onResume and gets
                    // top-resumed focus, mirroring the pause().stop() that launch gave it.
                    stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
                    windowVisible(top(), true);
                }
            }
        }
        printScreen();
    }

    void launch(Intent intent, Activity requester, int requestCode) throws Exception {
        // The permission screen intent is skipped, because hostStep answers the activity's request
        // directly.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return; // answered from the activity's permission request
        }
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        // Only explicit intents naming a class in this package are built. Implicit intents and
        // other apps' activities are printed and never run.
        boolean inApp = cls != null && intent.getComponent().getPackageName().equals(PACKAGE);
        if (!inApp) {
            print("started outside the app: " + intent);
            if (requester != null) {
                // the screen capture consent is answered as a user tapping Start now
                boolean ok = cls != null && cls.contains("MediaProjection");
                print("result for " + name(requester) + ": " + (ok ? "RESULT_OK" : "RESULT_CANCELED"));
                shadowOf(requester).callOnActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? new Intent() : null);
            }
            return;
        }
        Activity below = top();
        if (below != null) {
            // The front activity is paused, stopped and hidden before the new one is created, as
            // it would be when covered.
            stack.get(stack.size() - 1).pause().stop();
            windowVisible(below, false);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
        stack.add(controller);
        if (requester != null) {
            // The entry is keyed by the new activity instance, which deliverResult matches by
            // identity when it finishes.
            forResult.add(new Object[]{requester, requestCode, controller.get()});
        }
        print("start " + name(controller.get()));
        // setup() runs the activity through create, start and resume. The sync after it runs work
        // the activity posted in those callbacks.
        controller.setup();
        windowVisible(controller.get(), true);
        sync();
    }

    /** The window manager's part: shows or hides the activity's window. */
    static void windowVisible(Activity activity, boolean visible) {
        // A window that was never attached has no ViewRootImpl, and its visibility change is
        // skipped.
        if (activity.getWindow().getDecorView().getViewRootImpl() != null) {
            activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(visible);
        }
    }

    void deliverResult(Activity finished) {
        // Iterates over a copy, because matched entries are removed during the loop. The finished
        // activity's result code and intent go to the requester's onActivityResult with the
        // request code it used.
        for (Object[] entry : new ArrayList<>(forResult)) {
            if (entry[2] == finished) {
                forResult.remove(entry);
                ShadowActivity shadow = shadowOf(finished);
                print("result for " + name((Activity) entry[0]) + ": " + shadow.getResultCode());
                shadowOf((Activity) entry[0]).callOnActivityResult((Integer) entry[1], shadow.getResultCode(), shadow.getResultIntent());
            }
        }
    }

    /** Answers the request as a user would: the denied permissions with Deny, the rest with Allow. */
    static void answerPermissions(Activity activity, ShadowActivity.PermissionsRequest request, Collection<String> denied) {
        // Java zero-fills the array, and PERMISSION_GRANTED is 0, so only the denied entries need
        // to be written.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            if (denied.contains(permission)) {
                results[i] = PackageManager.PERMISSION_DENIED;
                // The grant or denial also sets the app's permission state, so later
                // checkSelfPermission calls agree with the result delivered.
                shadowOf(activity.getApplication()).denyPermissions(permission);
            } else {
                shadowOf(activity.getApplication()).grantPermissions(permission);
            }
        }
        // delivered as the system does, as the result of its permission screen
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /** Actions: click:ID, text:ID=VALUE, item:ID=INDEX, focus:ID, key:KEYCODE (e.g. DPAD_LEFT), back, dialog:positive|negative, broadcast:ACTION */
    void act(String action) {
        // Every action works on the front activity. An action that arrives while the stack is
        // empty throws, and the main loop prints it as failed.
        Activity activity = top();
        String[] parts = action.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        if (action.equals("back")) {
            activity.onBackPressed();
        } else if (parts[0].equals("key")) {
            // The argument names the key without its prefix: key:DPAD_LEFT looks up
            // KEYCODE_DPAD_LEFT.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
            // Only the down event's return value decides whether the focus moves. The up event is
            // sent so the key does not stay pressed.
            boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // a D-pad key nothing took moves the focus, as the window does
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = focused(activity.getWindow().getDecorView());
            // Focus moves only if no view consumed the key, the key is one of the four arrows, and
            // some view has focus. focusSearch then picks the neighbour in that direction.
            View next = !handled && direction != 0 && focused != null ? focused.focusSearch(direction) : null;
            if (next != null) {
                next.requestFocus(direction);
            }
        } else if (parts[0].equals("broadcast")) {
            app.sendBroadcast(new Intent(arg).setPackage(PACKAGE));
        } else if (parts[0].equals("dialog")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Any argument other than "positive" presses the negative button. The cast covers both
            // the framework and the androidx AlertDialog kinds.
            int which = arg.equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
            (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                    : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        } else {
            // For click, text, focus and item the argument is ID or ID=VALUE, split on the first
            // '=': text:name=a=b sets the text "a=b".
            String[] target = arg.split("=", 2);
            View view = find(activity, target[0]);
            if (parts[0].equals("click")) {
                view.performClick();
            } else if (parts[0].equals("text")) {
                ((TextView) view).setText(target[1]);
            } else if (parts[0].equals("focus")) {
                view.requestFocus();
            } else if (parts[0].equals("item")) {
                AbsListView list = (AbsListView) view;
                int position = Integer.parseInt(target[1]);
                // The position indexes both the list's child views and its adapter.
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        }
    }

    static View focused(View view) {
        if (view.isFocused()) {
            return view;
        }
        // Depth-first in child order; the first focused view found is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = focused(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    View find(Activity activity, String idName) {
        // The id is looked up by its resource name in the app's package. A showing dialog is
        // searched first, so an id present in both resolves to the dialog's view.
        int id = app.getResources().getIdentifier(idName, "id", PACKAGE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    void printScreen() {
        Activity activity = top();
        // Screen output is the front activity's texts, then those of a showing latest dialog, or
        // the line "no activity shows".
        StringBuilder screen = new StringBuilder(activity == null ? "no activity shows" : "");
        if (activity != null) {
            screen.append("screen ").append(name(activity)).append('\n');
            texts(activity.getWindow().getDecorView(), screen);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), screen);
        }
        // Compared as a whole, so any change, focus included, reprints the full screen.
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            print(lastScreen.trim());
        }
        // Only the newest toast's text is printed, so if two toasts appear within one turn the
        // first is never printed.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    void texts(View view, StringBuilder out) {
        // A hidden view returns before recursing, so none of its children are listed.
        if (!view.isShown()) {
            return;
        }
        // Names only ids from the app's own resources, whose package byte is 0x7f. Framework ids
        // such as android.R.id.content stay unnamed, and views without an id have no name.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText shows its hint in parentheses, so empty fields still appear in the
            // output.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null) {
                text = "(" + ((EditText) view).getHint() + ")";
            }
            if (text.length() > 0) {
                // Continuation lines of multi-line text are indented four spaces under the entry.
                out.append("  ").append(id.isEmpty() ? "" : id + ": ").append(text.toString().replace("\n", "\n    ")).append('\n');
            }
        } else if (view instanceof ImageView && !id.isEmpty()) {
            out.append("  ").append(id).append(": [image]\n");
        }
        // The focus line needs a named view, so focus on an unnamed view does not appear.
        if (view.isFocused() && !id.isEmpty()) {
            out.append("  (focus: ").append(id).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    Activity top() {
        // Null when no activity is running, which printScreen reports and act does not handle.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    String name(Activity activity) {
        return activity.getClass().getName();
    }

    void print(String text) {
        // Prefixes the seconds since start, to two decimals: 1234 ms prints "[  1.23 s] ".
        System.out.printf("[%6.2f s] %s%n", (System.currentTimeMillis() - startMillis) / 1000.0, text);
    }

    static void copy(Path from, Path to) throws Exception {
        // Deletes only the top-level files of the target, then copies the source's top-level files
        // into it. A source that is not a directory, or null, leaves the target empty.
        if (Files.isDirectory(to)) {
            for (File file : to.toFile().listFiles()) {
                file.delete();
            }
        }
        if (from != null && Files.isDirectory(from)) {
            Files.createDirectories(to);
            for (File file : from.toFile().listFiles()) {
                Files.copy(file.toPath(), to.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
