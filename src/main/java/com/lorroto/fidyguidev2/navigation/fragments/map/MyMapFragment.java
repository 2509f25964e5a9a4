/*
 * Shows a satellite map of the zones stored in Realm as category-specific markers. Six toggle
 * buttons hide categories, and their state is saved in preferences under each button's text. The
 * map arrives asynchronously through onMapReady, so refreshMarkers does nothing while map is null
 * and is called again once it is set. onResume redraws the markers and starts a five-second
 * Handler loop that polls the backend for the train's position; onPause removes that loop. The
 * train marker's options are kept up to date, so a redraw, which clears the whole map, can put the
 * train back where it was last seen.
 */
package com.lorroto.fidyguidev2.navigation.fragments.map;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.api.APIResult;
import com.lorroto.fidyguidev2.api.BackendTask;
import com.lorroto.fidyguidev2.helpers.Helper;
import com.lorroto.fidyguidev2.helpers.LatLngInterpolator;
import com.lorroto.fidyguidev2.helpers.Logger;
import com.lorroto.fidyguidev2.helpers.MarkerAnimation;
import com.lorroto.fidyguidev2.managers.PreferenceManager;
import com.lorroto.fidyguidev2.managers.RealmManager;
import com.lorroto.fidyguidev2.models.Zone;
import com.lorroto.fidyguidev2.navigation.fragments.BaseFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMapFragment extends BaseFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * This client is built only in onMapReady when fine location permission is already granted,
     * and otherwise stays null, which onDestroy checks.
     */
    GoogleApiClient googleApiClient;
    LocationRequest locationRequest;
    Location lastLocation;


    public GoogleMap map;
    public MapFragment mapFragment;
    /**
     * These options are kept alongside trainMarker and updated with each new position, so
     * refreshMarkers can re-add the train at its latest location after map.clear().
     */
    MarkerOptions trainMarkerOptions = null;
    Marker trainMarker = null;
    /**
     * Holds the buttons in the order they are added. refreshMarkers reads their selected state to
     * build the category query.
     */
    public ArrayList<Button> filterButtons = new ArrayList<>();

    /**
     * Set while a train request is in flight so timer ticks don't start overlapping requests. Both
     * listener callbacks clear it.
     */
    boolean fetchingTrainLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map is delivered later to onMapReady, and until then map stays null.
        mapFragment.getMapAsync(this);

        Button forlystelse = view.findViewById(R.id.filter_button_forlystelse);
        forlystelse.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(forlystelse);
        // Restores the toggle from preferences using the button's visible text as the key, the
        // same key filterButtonPressed writes. The five buttons below do the same.
        forlystelse.setSelected(PreferenceManager.getInstance().getBooleanForKey(forlystelse.getText().toString()));


        Button madogdrikke = view.findViewById(R.id.filter_button_madogdrikke);
        madogdrikke.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(madogdrikke);
        madogdrikke.setSelected(PreferenceManager.getInstance().getBooleanForKey(madogdrikke.getText().toString()));


        Button mobilsjov = view.findViewById(R.id.filter_button_mobilsjov);
        mobilsjov.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(mobilsjov);
        mobilsjov.setSelected(PreferenceManager.getInstance().getBooleanForKey(mobilsjov.getText().toString()));

        Button rygezone = view.findViewById(R.id.filter_button_rygezone);
        rygezone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(rygezone);
        rygezone.setSelected(PreferenceManager.getInstance().getBooleanForKey(rygezone.getText().toString()));


        Button toilet = view.findViewById(R.id.filter_button_toilet);
        toilet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(toilet);
        toilet.setSelected(PreferenceManager.getInstance().getBooleanForKey(toilet.getText().toString()));

        Button info = view.findViewById(R.id.filter_button_info);
        info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filterButtonPressed((Button)view);
            }
        });
        filterButtons.add(info);
        info.setSelected(PreferenceManager.getInstance().getBooleanForKey(info.getText().toString()));


        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Markers are redrawn on each resume so saved filters and zone data are shown. If the map
        // isn't ready yet, this returns early and onMapReady redraws instead.
        refreshMarkers();
        startTimer();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Polling stops while the fragment is paused, and the next onResume restarts it.
        stopTimer();
    }

    public void refreshMarkers()
    {
        if(map == null)
        {
            Logger.Log("Map not created yet - not refreshing markers");
            return;
        }

        // Clearing removes every marker, the train included, which is why the train is re-added
        // further down.
        map.clear();

        Realm realm = RealmManager.getInstance().getRealm();

        // Get all filter button names that are not selected
        ArrayList<String> selectedCategories = new ArrayList<String>();
        // A selected button hides its category: only the text of unselected buttons goes into this
        // list, and the query shows just those categories.
        for(Button b : filterButtons)
        {
            if(!b.isSelected())
                selectedCategories.add(b.getText().toString());
        }

        // Keeps zones whose category equals one of the unselected button texts, and leaves out the
        // two zones named AppArea and OutOfArea.
        RealmResults<Zone> list = realm.where(Zone.class)
                .in("category", selectedCategories.toArray(new String[0]))
                .notEqualTo("name", "AppArea")
                .notEqualTo("name", "OutOfArea")
                .findAll();
        for(Zone zone : list)
        {
            String category = zone.realmGet$category();
            int icon;
            // "Automat" zones use the rygezone icon, and any category not listed falls back to the
            // forlystelse icon.
            switch(category)
            {
                case "Forlystelse": icon = R.drawable.button_forlystelse_map; break;
                case "Mad/Drikke": icon = R.drawable.button_madogdrikke_map; break;
                case "MobilSjov": icon = R.drawable.button_mobilsjov_map; break;
                case "Toilet": icon = R.drawable.button_toilet_map; break;
                case "Info": icon = R.drawable.button_info_map; break;
                case "Automat": icon = R.drawable.button_rygezone_map; break;
                default: icon = R.drawable.button_forlystelse_map; break;
            }

            MarkerOptions options = new MarkerOptions()
                    .position(new LatLng(zone.realmGet$latitude(), zone.realmGet$longitude()))
                    .title(zone.realmGet$name())
                    .snippet(zone.realmGet$category())
                    .icon(BitmapDescriptorFactory.fromResource(icon));
            Marker marker = map.addMarker(options);
            // The zone id is stored as the marker tag, so the info window listener can log which
            // zone was tapped.
            marker.setTag(zone.realmGet$id());
        }

        // The train is re-added only after the first poll has created its marker. The returned
        // marker replaces the reference to the one the clear removed.
        if(trainMarker != null)
            trainMarker = map.addMarker(trainMarkerOptions);

        // The camera is fitted to the zone results only, so the train's position doesn't affect
        // the zoom.
        zoomToFitMarkers(list);
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        map.getUiSettings().setMapToolbarEnabled(false);

        // Move the camera to the park
        LatLng initCameraPos = new LatLng(55.896058, 11.607828);
        // Sets a fixed starting view at zoom 16. zoomToFitMarkers then animates from here once the
        // markers are drawn.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(initCameraPos, 16));

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                Logger.Log(marker.getTitle()+" id: "+marker.getTag());
            }
        });

        // This call is needed because any earlier refreshMarkers from onResume returned early
        // while map was still null.
        refreshMarkers();

        // Permission is only checked here, never requested. Without it, no location client is
        // built and the my-location layer stays off.
        if (ContextCompat.checkSelfPermission(thisActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            Logger.Log("Location permission already granted");

            buildGoogleApiClient();
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Connection outcomes come back through onConnected, onConnectionSuspended and
     * onConnectionFailed, which only log or do nothing.
     */
    protected synchronized void buildGoogleApiClient()
    {
        Logger.Log("build google client");
        googleApiClient = new GoogleApiClient.Builder(thisActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The location client built in onMapReady is let go with the screen.
        if(googleApiClient != null)
            googleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Logger.Log("onConnected");
    }

    public void filterButtonPressed(Button b)
    {
        Logger.Log("Filter button: "+b.getText());
        // Flips the state, then stores it under the button text, so the choice is restored the
        // next time onCreateView runs.
        b.setSelected(!b.isSelected());
        PreferenceManager.getInstance().setBooleanForKey(b.isSelected(), b.getText().toString());

        refreshMarkers();
    }



    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    /**
     * With no zones, the camera is left where it is. A single zone is centred at zoom 16, and two
     * or more are fitted into a bounding box with padding.
     */
    public void zoomToFitMarkers(RealmResults<Zone> markers)
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Log.d(logTag, "Num markers "+markers.size());
        if(markers.size() == 0)
        {
            Log.d(logTag, "Zero markers, not zooming to fit");
            return;
        }
        if(markers.size() > 1)
        {
            for (Zone zone : markers)
                builder.include(new LatLng(zone.realmGet$latitude(), zone.realmGet$longitude()));
            // Padding from the dp30 dimension keeps the outermost markers away from the map edge.
            int targetPadding = Helper.GetDimen(R.dimen.dp30);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), targetPadding);
            map.animateCamera(cu);
        }
        else
        {
            Zone z = markers.get(0);
            LatLng latLng = new LatLng(z.realmGet$latitude(), z.realmGet$longitude());
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        }
    }

    /**
     * Created without a Looper argument, so it runs the runnable on the looper of the thread that
     * creates the fragment.
     */
    Handler handler = new Handler();
    // Polls the train position every 5 seconds
    Runnable runnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.Log("Timer!!");
            // A tick that finds a request still running just reschedules itself 5000 ms later
            // instead of starting a second request.
            if(fetchingTrainLocation)
            {
                Logger.Log("Still fetching train location - wait");
                handler.postDelayed(this, 5000);
                return;
            }

            fetchingTrainLocation = true;
            BackendTask task = new BackendTask(true, new BackendTask.TaskListener()
            {
                @Override
                public void onFailed(APIResult taskResult)
                {
                    fetchingTrainLocation = false;
                }

                @Override
                public void onFinished(APIResult taskResult)
                {
                    // The flag is cleared first, so the next tick can fetch again even if the map
                    // isn't ready or parsing fails below.
                    fetchingTrainLocation = false;
                    // The map loads asynchronously; before it is ready the next tick places the train.
                    if(map == null)
                        return;
                    JSONObject obj = (JSONObject)taskResult.data;
                    Logger.Log(obj.toString());
                    try
                    {
                        double latitude = obj.getDouble("latitude");
                        double longitude = obj.getDouble("longitude");

                        // The first position creates the marker with a z-index of 10 so it draws
                        // above the zone markers, which use the default. Later positions animate
                        // the existing marker instead.
                        if(trainMarker == null)
                        {
                            MarkerOptions options = new MarkerOptions()
                                    .position(new LatLng(latitude, longitude))
                                    .title("Toget")
                                    .snippet("Demo Park Toget")
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.button_train_map))
                                    .zIndex(10f);
                            trainMarkerOptions = options;

                            trainMarker = map.addMarker(options);
                            // This fixed tag is what the info window listener logs when the train
                            // is tapped.
                            trainMarker.setTag(9999999);
                        }
                        else
                        {
                            // The stored options are moved too, so a later redraw places the train
                            // here rather than at its first position.
                            trainMarkerOptions.position(new LatLng(latitude, longitude));
                            MarkerAnimation.animateMarkerToGB(trainMarker, new LatLng(latitude, longitude), new LatLngInterpolator());
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            HashMap<String, Object> requestMap = new HashMap<>();
            requestMap.put("file", "sommerlandsj/train/get_location.php");
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestMap);

            // The next tick is scheduled right away, not after the response, so ticks stay 5000 ms
            // apart however long the request takes. The flag keeps requests from overlapping.
            handler.postDelayed(this, 5000);
        }
    };

    public void startTimer()
    {
        // Posting runs the first poll straight away, and each run schedules the next.
        handler.post(runnable);
    }

    public void stopTimer()
    {
        // Removes any pending run. A request already in flight still completes, and its listener
        // still updates the marker.
        handler.removeCallbacks(runnable);
    }
}
