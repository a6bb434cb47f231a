/*
 * Builds the lock screen's error line from the root-check codes held by the location tracker. Code
 * 100 goes first when the last stored CTS result was false. For example, codes [3, 7] with a
 * failed CTS check become "Error:[100][3][7]".
 */
package com.allara.teamwork.ui.restriction;

import com.allara.teamwork.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ServiceLocator;
import unnamed.SessionPreferences;

/**
 * Displays the stored error codes of a locked device.
 */
public class RootDeviceLockActivity extends AppCompatActivity {
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_root_device_lock);
        statusText= (TextView) findViewById(R.id.statusText);
        ArrayList<Integer> errorCodes = ServiceLocator.getLocationTracker(getApplicationContext()).getRootCheckResults();

        // Inserting at index 0 puts the CTS code before every root-check code.
        if(!SessionPreferences.isLastCtsResult(getApplicationContext()))
            errorCodes.add(0, 100); //CTS Error Code

        //Convert int to String and gets formatted statusText
        String s = "Error:";
        // An empty list with a passing CTS result leaves just "Error:".
        for (Integer errCode : errorCodes) {
            s += "[" + Integer.toString(errCode) + "]";
        }

        statusText.setText(s);
    }
}
