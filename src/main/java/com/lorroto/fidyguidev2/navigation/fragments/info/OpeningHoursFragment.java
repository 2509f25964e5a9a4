/*
 * Works out which opening-hours slide to show from the device's current month on every resume,
 * then scrolls the horizontal slide strip to that slide.
 */
package com.lorroto.fidyguidev2.navigation.fragments.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import java.util.Calendar;

public class OpeningHoursFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_opening_hours, container, false);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The opening hours are shown as horizontal slides.
        // Determine which slide to show from the current month
        Calendar calendar = Calendar.getInstance();
        int calenderMonth = calendar.get(Calendar.MONTH);
        Logger.Log("Month: "+calenderMonth);
        // June to September map to slides 1 to 4. Every other month falls back to the first slide,
        // 0.
        int selectedSlide;
        switch(calenderMonth)
        {
            case Calendar.JUNE: selectedSlide = 1; break;
            case Calendar.JULY: selectedSlide = 2; break;
            case Calendar.AUGUST: selectedSlide = 3; break;
            case Calendar.SEPTEMBER: selectedSlide = 4; break;
            default: selectedSlide = 0;
        }

        // Scroll to the selected slide
        HorizontalScrollView scrollView = getView().findViewById(R.id.opening_hours_scroll_view);
        // Posting queues the scroll on the view's message queue, so it runs after the work already
        // pending there instead of inside onResume.
        scrollView.post(new Runnable()
        {
            @Override
            public void run()
            {
                int width = Helper.GetDimen(R.dimen.dp411);
                // The offset is the slide index times the dp411 dimension. In August, slide 3, the
                // strip scrolls three slide widths from its left edge.
                int x = width*selectedSlide;
                scrollView.scrollTo(x, 0);
            }
        });
    }
}
