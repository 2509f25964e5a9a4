/*
 * A Button tied to one nbox input, filled from a JSON object whose numbers arrive as strings and
 * are parsed to ints. Its title comes from the name, or from the config type plus the input
 * number. getEvent picks the socket event from the config type and unitVersion. ReactWrapper keeps
 * the button per request and updates its status and enabled state from replies. isViewer, unitName
 * and unitVersion are not read from the JSON, so callers set them.
 */
package com.lorroto.fidyguidev2.api.nbox;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import com.lorroto.fidyguidev2.R;
import com.lorroto.fidyguidev2.helpers.AppConstants;
import com.lorroto.fidyguidev2.helpers.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class InputButton extends Button {
    /**
     * Current input value, taken from a reply's new value or reset to 0 when the on-for-x timer
     * ends.
     */
    public int status;
    public String configId;
    public String name;
    public String inputNum;
    public String inputId;
    public int inputIdInt;
    public int configIdInt;
    public int inputNumInt;
    public String cost;
    public int costInt;
    /**
     * Seconds, kept as text and parsed when ReactWrapper starts the timer.
     */
    public String onForX;
    public String deviceId;
    public int costType;

    public static final int COST_TYPE_NUGGET = 0;
    public static final int COST_TYPE_DIAMOND = 1;

    public boolean isViewer;

    public String unitName;
    public int unitVersion;

    /**
     * A missing key stops parsing there and leaves later fields null or 0. A non-numeric value
     * throws NumberFormatException to the caller.
     */
    public InputButton(Context context, JSONObject json){
        super(context);

        try {
            configId = json.getString("config_id");
            name = json.getString("name");
            inputNum = json.getString("input_num");
            inputId = json.getString("id");
            inputIdInt = Integer.parseInt(inputId);
            configIdInt = Integer.parseInt(configId);
            inputNumInt = Integer.parseInt(inputNum);
            cost = json.getString("cost");
            costInt = Integer.parseInt(cost);
            onForX = json.getString("on_for_x");
            deviceId = json.getString("device_id");
            status = Integer.parseInt(json.getString("status"));
            costType = Integer.parseInt(json.getString("cost_type"));

        } catch (JSONException e){
            e.printStackTrace();
        }

        this.setTextColor(Color.WHITE);
        // Size in pixels, taken from the sp18 dimension resource.
        this.setTextSize( TypedValue.COMPLEX_UNIT_PX, Helper.GetDimen(R.dimen.sp18) );
        this.setAllCaps(false);
    }

    public String getButtonTitle(){
        String buttonTitle;

        // For example, an empty name with config TOGGLE and input "3" gives "Tænd/Sluk 3".
        if (name.length() == 0){
            buttonTitle = configToString() + " " + inputNum;
        } else {
            buttonTitle = name;
        }

        return buttonTitle;
    }

    public String configToString()
    {
        if(this.configIdInt == AppConstants.TOGGLE)
            return "Tænd/Sluk";
        else if(this.configIdInt == AppConstants.ON_FOR_X)
            return "Aktivér";
        else if(this.configIdInt == AppConstants.ON_WHILE_HOLDING)
            return "Hold nede";
        else
            return "";
    }

    /**
     * ON_WHILE_HOLDING shares the toggle events. For ON_FOR_X, unitVersion 4 gives "on_for_x", and
     * any other version, including the default 0, gives "on_for_x_v3". An unknown config gives "".
     */
    public String getEvent() {
        String event = "";

        if (this.configIdInt == AppConstants.TOGGLE || this.configIdInt == AppConstants.ON_WHILE_HOLDING){
            if (this.unitVersion == 4){
                event =  "toggle";
            } else {
                event =  "toggle_v3";
            }
        } else if (this.configIdInt == AppConstants.ON_FOR_X){
            if (this.unitVersion == 4){
                event =  "on_for_x";
            } else {
                event =  "on_for_x_v3";
            }
        }

        return event;
    }


    /**
     * Only ever disables. ReactWrapper calls this after re-enabling, so a viewer's button ends up
     * disabled again.
     */
    public void updateButton(){

        if(this.isViewer){
            this.setEnabled(false);
        }
    }

}
