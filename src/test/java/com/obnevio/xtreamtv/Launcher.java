/*
 * Runs MainActivity under Robolectric as an interactive session against PortalStub, looping to
 * idle the UI, report new toasts, changed screen text and started intents, and execute remote
 * commands. Commands are read from the command file from a byte offset kept across polls, so each
 * appended line runs once. After quit the activity goes through pause, stop and destroy and the
 * portal is stopped.
 */
package com.obnevio.xtreamtv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: starts the stand-in portal, launches MainActivity (web panel on 8080), prints the
 * screen's texts when they change, writes the screen to target/screen.png and takes remote lines
 * appended to target/remote.txt: "click TEXT", "long TEXT", "type TEXT", "key BACK" (any KEYCODE_ name),
 * "quit". Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class Launcher {
    @Test
    public void run() throws Exception {
        PortalStub portal = new PortalStub(Integer.getInteger("portal.port", 8081), new File("stubs/portal.json"));
        File remote = new File("target/remote.txt");
        // Opening the stream creates or truncates the command file, so lines from an earlier
        // session are not replayed.
        new FileOutputStream(remote).close();
        System.out.println("Portal: " + portal.address() + " (kullanıcı demo, şifre demo); komutlar: " + remote.getAbsolutePath());
        // setup() takes the activity through create, start and resume, so onCreate has started the
        // web panel and the first screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String shown = "";
        Toast toast = null;
        long offset = 0;
        boolean running = true;
        while (running) {
            // Each pass lets the UI run pending work through Screen.idle, then sleeps 100 ms
            // before polling.
            Screen.idle(100);
            Thread.sleep(100);
            // Toasts are compared by identity, so each new toast prints once even when its text
            // repeats.
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("mesaj: " + ShadowToast.getTextOfLatestToast());
            }
            String screen = Screen.text(activity);
            // Output and the PNG are written only when the visible text changes.
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("---- ekran ----\n" + screen);
                picture(activity.getWindow().getDecorView());
            }
            // Taking the next started intent consumes it, so each external-player launch prints
            // once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) System.out.println("başlatılan: " + started.getAction() + " " + started.getData() + " " + started.getType());
            // The file is reopened each pass and read from offset, which advances after every
            // line, so lines after a quit stay unread.
            try (RandomAccessFile file = new RandomAccessFile(remote, "r")) {
                file.seek(offset);
                String line;
                while (running && (line = file.readLine()) != null) {
                    offset = file.getFilePointer();
                    // readLine maps each byte to one char as ISO-8859-1; turning those chars back
                    // into bytes and decoding as UTF-8 restores multi-byte characters such as ı.
                    running = command(activity, new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
                }
            }
        }
        controller.pause().stop().destroy();
        portal.stop();
    }

    /**
     * Splits off the first word and trims what follows, e.g. "click Canlı TV" gives click and
     * "Canlı TV". Every command but quit returns true, and an AssertionError is printed instead of
     * ending the loop.
     */
    private static boolean command(MainActivity activity, String line) {
        System.out.println("> " + line);
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).trim();
        try {
            if ("quit".equals(word)) return false;
            if ("click".equals(word)) {
                TextView view = Screen.find(activity, rest);
                // Clicking an input only focuses it, so a following type command fills that field.
                if (view instanceof EditText) view.requestFocus();
                else view.performClick();
            } else if ("long".equals(word)) {
                Screen.find(activity, rest).performLongClick();
            } else if ("type".equals(word)) {
                // Sets the text of whichever EditText has focus; with none focused the command
                // does nothing.
                for (View view : Screen.views(activity.getWindow().getDecorView(), new ArrayList<>())) {
                    if (view instanceof EditText && view.isFocused()) ((EditText) view).setText(rest);
                }
            } else if ("key".equals(word)) {
                // The name is prefixed with KEYCODE_, e.g. key BACK looks up KEYCODE_BACK, and
                // sent as a down then an up event like a real press.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest);
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else {
                System.out.println("bilinmeyen komut");
            }
        } catch (AssertionError error) {
            System.out.println(error.getMessage());
        }
        return true;
    }

    private static void picture(View view) throws Exception {
        // Skips capture until the window has a size, since a bitmap cannot be created with zero
        // width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
