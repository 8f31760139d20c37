/*
 * Shows the rules layout as a screen and adds no behaviour of its own.
 */
package com.brinotro.tilesbypost;

import android.app.Activity;
import android.os.Bundle;

public class RulesView extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules_view);
    }
}
