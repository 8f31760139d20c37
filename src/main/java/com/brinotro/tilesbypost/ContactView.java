package com.brinotro.tilesbypost;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that only shows the static contact layout: how to reach the game's makers.
 */
public class ContactView extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_view);
    }
}
