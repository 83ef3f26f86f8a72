package com.talvibex.aghani.annasr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app with Robolectric as its host (not part of the test run):
 * mvn test -Dtest=StartApp. It launches the manifest's launcher activity, lets it settle, prints
 * what the screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        Audio70191 screen = Robolectric.buildActivity(Audio70191.class).setup().get();
        host.settle();
        print(screen);
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    static void print(Audio70191 screen) {
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            System.out.println("Row " + (i + 1) + ": " + (row != null ? ((TextView) row.itemView).getText() : "(off screen)"));
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + " [" + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + ", seek bar " + seekBar.getProgress() + "/" + seekBar.getMax() + "]");
        System.out.println("Buttons: " + (shown(screen, R.id.play) ? "play" : "pause") + ", stop, previous, next, shuffle, repeat");
    }

    private static String text(Audio70191 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio70191 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
