/*
 * Shows a screen whose title the caller supplies through the showInfoActivityTitle extra, and
 * finishes it when the title bar's left button is tapped.
 */
package com.gartavio.naoban.activity.workspace;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;

public class ShowInfoActivity extends AppCompatActivity implements View.OnClickListener{


    private Button btn_in_showInfoActivity_of_back;
    private TextView tv_in_showInfoActivity_of_title,tv_in_showInfoActivity_of_content;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_info);

        btn_in_showInfoActivity_of_back= (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_showInfoActivity_of_title= (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_showInfoActivity_of_content=(TextView)findViewById(R.id.tv_in_showInfoActivity_of_content);


        // Without the extra, the title keeps the text the layout defines. hasExtra checks only the
        // key, so a value that is not a String makes getStringExtra return null and the title is
        // blanked.
        if (getIntent().hasExtra("showInfoActivityTitle")){
            tv_in_showInfoActivity_of_title.setText(getIntent().getStringExtra("showInfoActivityTitle"));
        }
        btn_in_showInfoActivity_of_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view wired to this listener.
        switch (v.getId()){
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }
}
