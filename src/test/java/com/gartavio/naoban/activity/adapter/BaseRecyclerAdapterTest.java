package com.gartavio.naoban.activity.adapter;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.bean.ScheduleInfoBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BaseRecyclerAdapterTest extends AppTestBase {

    @Test
    public void adaptersKeepTheListTheyWereGiven() {
        ScheduleListAdapter<ScheduleInfoBean> adapter = new ScheduleListAdapter<>(RuntimeEnvironment.getApplication());
        // the list screens hand over fixed-size lists, then add the next page
        adapter.replaceDatas(Arrays.asList(new ScheduleInfoBean()));
        adapter.addDatas(Arrays.asList(new ScheduleInfoBean(), new ScheduleInfoBean()));
        assertEquals(3, adapter.getItemCount());

        List<ScheduleInfoBean> page = new ArrayList<>(Arrays.asList(new ScheduleInfoBean()));
        adapter.replaceDatas(page);
        page.clear();
        assertEquals(1, adapter.getItemCount());
    }
}
