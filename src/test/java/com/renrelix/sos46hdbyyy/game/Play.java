package com.renrelix.sos46hdbyyy.game;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric on a landscape screen, feeds the keys and touches of
 * -Dkeys (e.g. "wait:9000 menu 2 5 tap:700,400"), and writes each shown frame to target/frames/.
 * Keys: up down left right center menu back del star pound 0-9; tap:x,y touches; wait:ms pauses.
 * Not part of the test run: start it with -Dtest=Play.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
    private Bitmap last;
    private int count;
    private final File dir = new File("target/frames");

    @Test
    public void play() throws Exception {
        dir.mkdirs();
        Host host = new Host() {
            @Override
            void step() {
                super.step();
                save(frame);
            }
        };
        for (String token : System.getProperty("keys", "wait:12000").trim().split("\\s+")) {
            if (token.startsWith("wait:")) host.run(Long.parseLong(token.substring(5)));
            else if (token.startsWith("tap:")) {
                String[] xy = token.substring(4).split(",");
                host.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
            } else {
                String name = token.toUpperCase();
                if (name.matches("UP|DOWN|LEFT|RIGHT|CENTER")) name = "DPAD_" + name;
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + name));
            }
        }
        host.run(1000);
        System.out.println("frames written: " + count + " in " + dir);
    }

    private void save(Bitmap b) {
        if (last != null && last.sameAs(b)) return;
        last = b.copy(Bitmap.Config.ARGB_8888, false);
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%05d.png", ++count)))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
