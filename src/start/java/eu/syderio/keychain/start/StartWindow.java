/*
 * Runs the app under Robolectric as an interactive session that lasts until its window closes or
 * its time limit passes. It starts StandIns, installs two gates and a hub, builds MainActivity,
 * and then enters a loop. Each pass turns queued Swing mouse and key input into Android events for
 * the topmost window, advances the main looper by 40 ms, and draws every shown window into one
 * image for the Swing label, optionally also writing a PNG. The input queue is the only state
 * shared between the Swing event thread, which fills it, and the test thread, which drains it.
 */
package eu.syderio.keychain.start;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import eu.syderio.keychain.MainActivity;
import eu.syderio.standin.CameraStandIn;
import eu.syderio.standin.GateStandIn;
import eu.syderio.standin.Gates;
import eu.syderio.standin.IotHub;
import eu.syderio.standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the real app under Robolectric (App from the manifest, then MainActivity with its
 * intent) with the stand-ins of stubs/host running (two gates: Garage with PUK 1234567890ABCD,
 * which the camera shows, and Yard with no PUK yet; a hub near both), shown in a window where a person can click
 * and type. -Dstart.png=FILE writes the screen to FILE every second; -Dstart.seconds=N ends the
 * run after N seconds. Run it as the README says (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {CameraStandIn.class, CameraStandIn.Surfaces.class})
public class StartWindow {

    // Holds three kinds of entry, which dispatch tells apart by type: an int[] {action, x, y} for
    // the mouse, an Integer Android key code, or a Character for a typed character.
    private final ConcurrentLinkedQueue<Object> input = new ConcurrentLinkedQueue<>();

    @Test
    public void start() throws Exception {
        // AWT refuses to open a JFrame while headless, so this is set before any Swing call below.
        System.setProperty("java.awt.headless", "false");
        StandIns.start();
        // Granted before the activity is built, so the app finds these permissions already held
        // when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        GateStandIn garage = new GateStandIn("00:07:80:2D:FD:A1", "Garage", 2, "2.5", "00112233445566778899",
                "1234567890ABCD", "135790", 3, false, 32768, false);
        GateStandIn yard = new GateStandIn("00:07:80:2D:FD:A2", "Yard", 3, "1.2", "0A0B0C0D0E0F10111213",
                null, null, 3, false, 0, true);
        Gates.install(garage, yard);
        CameraStandIn.show(garage.getPuk());
        IotHub hub = new IotHub("hub-1", garage, yard);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // setup() takes the activity through create, start and resume, so it is on screen before
        // the loop begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        final JLabel screen = new JLabel();
        final JFrame frame = new JFrame("Keychain");
        // invokeAndWait builds the frame on the Swing thread and returns only once the frame is
        // visible.
        SwingUtilities.invokeAndWait(() -> {
            screen.addMouseListener(new java.awt.event.MouseAdapter() {
                // Positions are queued as label coordinates; dispatch later shifts them by the top
                // window's offset.
                @Override public void mousePressed(java.awt.event.MouseEvent e) { input.add(new int[]{MotionEvent.ACTION_DOWN, e.getX(), e.getY()}); }
                @Override public void mouseReleased(java.awt.event.MouseEvent e) { input.add(new int[]{MotionEvent.ACTION_UP, e.getX(), e.getY()}); }
            });
            screen.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
                @Override public void mouseDragged(java.awt.event.MouseEvent e) { input.add(new int[]{MotionEvent.ACTION_MOVE, e.getX(), e.getY()}); }
            });
            // Keys are heard on the frame, not on the label, so the frame has to hold the focus.
            frame.addKeyListener(new java.awt.event.KeyAdapter() {
                @Override public void keyPressed(java.awt.event.KeyEvent e) {
                    switch (e.getKeyCode()) {
                        case java.awt.event.KeyEvent.VK_BACK_SPACE: input.add(KeyEvent.KEYCODE_DEL); break;
                        case java.awt.event.KeyEvent.VK_ENTER: input.add(KeyEvent.KEYCODE_ENTER); break;
                        case java.awt.event.KeyEvent.VK_ESCAPE: input.add(KeyEvent.KEYCODE_BACK); break;
                        // Every other printable character is queued as a Character and is typed
                        // through the character map; control characters and undefined characters
                        // are dropped.
                        default: if (e.getKeyChar() >= ' ' && e.getKeyChar() != java.awt.event.KeyEvent.CHAR_UNDEFINED) input.add(e.getKeyChar());
                    }
                }
            });
            frame.add(screen);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        });
        try {
            // Best effort: an external command is asked to focus a window by name, and any failure
            // to run it is ignored.
            Runtime.getRuntime().exec(new String[]{"xdotool", "search", "--name", "FocusProxy", "windowfocus"});
        } catch (Exception ignored) {
            // without xdotool, keys reach the window once it has the focus
        }
        String png = System.getProperty("start.png");
        // Without start.seconds the default is Long.MAX_VALUE / 1000000 seconds. Multiplied by
        // 1000 this gives Long.MAX_VALUE / 1000 ms, which does not overflow, so in practice the
        // run lasts until the window is closed.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", Long.MAX_VALUE / 1000000L);
        long nextPng = 0;
        while (frame.isDisplayable() && System.currentTimeMillis() < end) {
            // The top window is picked once per pass, so every event queued in that pass goes to
            // it, even if an earlier event opened a dialog.
            View top = topWindow(activity);
            Object event;
            while ((event = input.poll()) != null) {
                dispatch(top, activity, event);
            }
            // App time advances 40 ms per pass while real time also passes 40 ms, so both move at
            // about the same rate and worker threads get time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Thread.sleep(40);
            final BufferedImage image = draw(activity);
            SwingUtilities.invokeLater(() -> {
                screen.setIcon(new ImageIcon(image));
                // The frame is re-packed only when the image is wider than the frame.
                if (frame.getWidth() < image.getWidth()) frame.pack();
            });
            // At most one PNG per second; nextPng starts at 0, so the first pass writes one.
            if (png != null && System.currentTimeMillis() > nextPng) {
                nextPng = System.currentTimeMillis() + 1000;
                try (FileOutputStream out = new FileOutputStream(new File(png))) {
                    toBitmap(image).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }
        // Reached when the window is closed or the time is up; the hub is stopped only after the
        // frame is gone.
        SwingUtilities.invokeAndWait(frame::dispose);
        hub.stop();
    }

    /** The windows on the screen, the activity's first, then its dialogs and pop-ups. */
    private static ArrayList<View> windows(MainActivity activity) {
        ArrayList<View> views = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Windows that are hidden or not yet laid out are skipped.
            if (v.isShown() && v.getWidth() > 0) views.add(v);
        }
        // Before the first layout no window qualifies, so the activity's decor view is used
        // instead.
        if (views.isEmpty()) views.add(activity.getWindow().getDecorView());
        return views;
    }

    private static View topWindow(MainActivity activity) {
        ArrayList<View> views = windows(activity);
        // The last window in the list counts as the topmost one and receives all input.
        return views.get(views.size() - 1);
    }

    /** A window over the activity is centred on the screen, as dialogs are. */
    private static int[] offset(View root, View screen) {
        if (root == screen) return new int[]{0, 0};
        // Example: a 300 by 200 dialog on a 360 by 640 screen gets the offset (30, 220).
        return new int[]{(screen.getWidth() - root.getWidth()) / 2, (screen.getHeight() - root.getHeight()) / 2};
    }

    private void dispatch(View top, MainActivity activity, Object event) {
        View screen = activity.getWindow().getDecorView();
        if (event instanceof int[]) {
            int[] e = (int[]) event;
            int[] o = offset(top, screen);
            long now = SystemClock.uptimeMillis();
            // Subtracting the offset maps screen coordinates into the top window's own; a press
            // outside a dialog gets negative coordinates.
            MotionEvent m = MotionEvent.obtain(now, now, e[0], e[1] - o[0], e[2] - o[1], 0);
            top.dispatchTouchEvent(m);
            m.recycle();
        } else if (event instanceof Integer) {
            int code = (Integer) event;
            // Back on the activity itself goes through onBackPressed so the app's own back
            // handling runs; on a dialog it is sent as a key event.
            if (code == KeyEvent.KEYCODE_BACK && top == screen) {
                activity.onBackPressed();
                return;
            }
            // A key press is sent as a down followed by an up.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        } else {
            // The virtual keyboard map turns a character into its key events, shift included for
            // capitals; when the map returns null the character is dropped.
            KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{(Character) event});
            if (keys != null) for (KeyEvent k : keys) top.dispatchKeyEvent(k);
        }
    }

    private static BufferedImage draw(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // Sized from the activity's decor view; Math.max keeps the bitmap at least 1 by 1 before
        // layout, since a bitmap cannot have a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : windows(activity)) {
            int[] o = offset(v, screen);
            // Each window above the activity first dims everything drawn so far with half-opaque
            // black.
            if (v != screen) canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate(o[0], o[1]);
            v.draw(canvas);
            canvas.restore();
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Both sides use packed ARGB ints, so the pixels copy across unchanged.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }

    private static Bitmap toBitmap(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        // Converted back to an Android Bitmap so the PNG can be written with Bitmap.compress.
        return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
    }
}
