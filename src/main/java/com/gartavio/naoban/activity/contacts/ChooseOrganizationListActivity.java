/*
 * Shows a fixed layout and nothing more: onCreate only sets the content view, with no data loading
 * and no result returned.
 */
package com.gartavio.naoban.activity.contacts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.gartavio.naoban.R;

public class ChooseOrganizationListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_organizatio_list);

    }
}
