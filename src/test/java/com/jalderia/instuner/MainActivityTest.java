package com.jalderia.instuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCountsShowsTheTunerAndAsksForTheMicrophone() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
        assertEquals(15, spinner.getCount());
        assertEquals("Violin", spinner.getItemAtPosition(2).toString());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        assertEquals("instuner", toolbar.getTitle());
        assertEquals(1, activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getInt("instuner_start_count", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onStop();
    }
}
