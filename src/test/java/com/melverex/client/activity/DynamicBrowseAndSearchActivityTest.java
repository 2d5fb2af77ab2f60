package com.melverex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melverex.client.R;
import com.melverex.client.UtmApp;
import com.melverex.domain.User;
import com.melverex.rest.RestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicBrowseAndSearchActivityTest {

    @Test
    public void browseCategoriesGenresStationsAndPick() throws Exception {
        com.melverex.client.Host.start();
        ActivityController<DynamicBrowseAndSearchActivity> c = Robolectric.buildActivity(DynamicBrowseAndSearchActivity.class).setup();
        DynamicBrowseAndSearchActivity a = c.get();
        waitFor(() -> a.categoryList.size() > 0);
        System.out.println("CATS " + a.categoryList);
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        System.out.println("LV " + lv + " " + (lv == null ? 0 : lv.getCount()));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
