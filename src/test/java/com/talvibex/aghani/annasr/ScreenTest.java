/*
 * Checks under Robolectric that the screen, once set up and its host settled, shows the app's
 * title and one row per entry of the track title array, each row reading its title in order.
 */
package com.talvibex.aghani.annasr;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void opensWithTheTracksOfTheResourceArrays() {
        Audio70191 screen = Robolectric.buildActivity(Audio70191.class).setup().get();
        host.settle();

        assertEquals("Aghani Annasr", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio70191_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
            // loop needs every row on screen.
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
    }
}
