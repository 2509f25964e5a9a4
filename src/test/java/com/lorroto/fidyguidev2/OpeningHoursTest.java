/*
 * Checks that the opening-hours carousel starts on the slide for the current month. The expected
 * slide number arrives as the clock.slide system property and must match the clock the run was
 * started with. The test reads the scroll offset and the shown slide's title.
 */
package com.lorroto.fidyguidev2;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.navigation.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 12. The app reads the wall clock through Calendar.getInstance(), so the build runs this class twice, its
 * JVM's clock set by libfaketime to a day in July and to a day in January (pom.xml, executions opening-hours-*).
 */
@RunWith(RobolectricTestRunner.class)
public class OpeningHoursTest {
    @Test
    public void openingHoursShowTheCurrentMonthsSlide() {
        MainActivity a = Robo.launch(true);
        // A second of app time lets the scroll that follows layout take place.
        Robo.idle(1000);
        // July is slide 2 and January, as every month outside June to September, slide 0.
        int slide = Integer.getInteger("clock.slide");
        String[] titles = {"Åbningstider", "Juni", "Juli", "August", "September"};
        HorizontalScrollView slides = a.findViewById(R.id.opening_hours_scroll_view);
        // Each slide is one dp411 wide, so slide 2 means a scroll offset of twice dp411, and slide
        // 0 an offset of 0.
        assertEquals(slide * Helper.GetDimen(R.dimen.dp411), slides.getScrollX());
        assertEquals(titles[slide], ((TextView) ((ViewGroup) slides.getChildAt(0)).getChildAt(slide)).getText().toString());
    }
}
