/*
 * Requests the current weather from the backend when the view is created, and fills in the
 * current, minimum and maximum temperature and a weather icon. The request runs on the thread pool
 * executor. When it finishes, the listener reads the Kelvin temperatures from the result's "main"
 * object and converts them to whole Celsius. It then maps the icon code of the first "weather"
 * entry to a drawable.
 */
package com.lorroto.fidyguidev2.navigation.fragments.info;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherFragment extends BaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_weather, container, false);

        // These views are final so the anonymous listener can write to them when the request
        // finishes.
        final ImageView icon = view.findViewById(R.id.weather_icon);
        final TextView tempText = view.findViewById(R.id.weather_temp);
        final TextView tempMinText = view.findViewById(R.id.weather_temp_min);
        final TextView tempMaxText = view.findViewById(R.id.weather_temp_max);

        BackendTask task = new BackendTask(true, new BackendTask.TaskListener()
        {
            @Override
            public void onFinished(APIResult taskResult)
            {
                JSONObject obj = (JSONObject)taskResult.data;
                // The three temperatures are set before the weather array is read. If the
                // "weather" part is missing or malformed, the temperatures still show, and the
                // JSONException only prints a stack trace.
                try
                {
                    JSONObject mainJSON = obj.getJSONObject("main");
                    double temp = mainJSON.getDouble("temp");
                    double tempMin = mainJSON.getDouble("temp_min");
                    double tempMax = mainJSON.getDouble("temp_max");

                    tempText.setText(convertToCelcius(temp)+"°");
                    tempMinText.setText("Min: "+convertToCelcius(tempMin)+"°");
                    tempMaxText.setText("Max: "+convertToCelcius(tempMax)+"°");

                    JSONArray weatherArray = obj.getJSONArray("weather");
                    // Only the first entry of the weather array decides the icon.
                    JSONObject firstItem = (JSONObject)weatherArray.get(0);
                    String iconName = firstItem.getString("icon");
                    icon.setImageResource(translateIconNameToIconResource(iconName));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // On failure nothing is changed, so the views keep whatever the layout gives them.
            @Override
            public void onFailed(APIResult taskResult)
            {

            }
        });
        HashMap<String, Object> requestMap = new HashMap<>();
        // The "file" entry names the backend script to run, and the map is passed to the task as
        // its single parameter.
        requestMap.put("file", "sommerlandsj/sommerlandsj_weather.php");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestMap);

        return view;
    }

    /**
     * The "d" and "n" variants of a code share one drawable, and codes 09 and 10 both show rain.
     * Any code not listed falls through to the partly cloudy drawable.
     */
    public int translateIconNameToIconResource(String name)
    {
        switch(name)
        {
            case "01n": case "01d": return R.drawable.weather_sunny;
            case "03n": case "03d": return R.drawable.weather_cloudy;
            case "04n": case "04d": return R.drawable.weather_fog;
            case "09n": case "09d": case "10d": case "10n": return R.drawable.weather_rain;
            case "11n": case "11d": return R.drawable.weather_rain_thunder;
            case "13n": case "13d": return R.drawable.weather_snow;
            case "50n": case "50d": return R.drawable.weather_fog;
        }
        return R.drawable.weather_partly_cloudy;
    }

    /**
     * Subtracts 273.15 and casts to int, which truncates toward zero rather than rounding. For
     * example, 293.9 K becomes 20.75 and shows 20, while 272.65 K becomes -0.5 and shows 0.
     */
    public int convertToCelcius(double kelvin)
    {
        return (int)(kelvin-273.15);
    }
}
