/*
 * Tests for the recycler adapters: appending a page after replacing the data with a fixed-size
 * list, and clearing the caller's list after handing it over, must both leave the adapter's count
 * right. A null row in the two task adapters must bind without error. One message view holder,
 * reused for a one-to-one row and then a group row, must show the matching photo each time.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.ScheduleInfoBean;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.im.bean.MessageBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BaseRecyclerAdapterTest extends AppTestBase {

    @Test
    public void adaptersKeepTheListTheyWereGiven() {
        ScheduleListAdapter<ScheduleInfoBean> adapter = new ScheduleListAdapter<>(RuntimeEnvironment.getApplication());
        // the list screens hand over fixed-size lists, then add the next page
        adapter.replaceDatas(Arrays.asList(new ScheduleInfoBean()));
        // Arrays.asList gives fixed-size lists, so the adapter must not append into the list
        // replaceDatas was given, or this call would throw UnsupportedOperationException; 1 + 2
        // rows gives the count of 3.
        adapter.addDatas(Arrays.asList(new ScheduleInfoBean(), new ScheduleInfoBean()));
        assertEquals(3, adapter.getItemCount());

        List<ScheduleInfoBean> page = new ArrayList<>(Arrays.asList(new ScheduleInfoBean()));
        adapter.replaceDatas(page);
        // Clearing the caller's list after the hand-over must leave the count at 1, so the adapter
        // has to keep its own copy of the rows.
        page.clear();
        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void aNullTaskRowBindsAndAGroupRowShowsTheGroupIconInARecycledRow() {
        Context app = RuntimeEnvironment.getApplication();
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));
        // The raw BaseRecyclerAdapter array runs both task adapters through the same calls, with
        // view type 0.
        for (BaseRecyclerAdapter adapter : new BaseRecyclerAdapter[]{new TaskListAdapter<TaskInfoBean>(app), new UnFinishAdapter<TaskInfoBean>(app)}) {
            // The (Object) cast makes Arrays.asList build a one-element list holding null; without
            // it, the null would be taken as the varargs array itself.
            adapter.addDatas(Arrays.asList((Object) null));
            // There is no assertion here: binding a null row passes as long as it does not throw.
            adapter.onBindViewHolder(adapter.onCreateViewHolder(parent, 0), 0);
        }

        // a one-to-one conversation (no portrait: the default photo), then a group one in the same row
        MessageListAdapter<MessageBean> messages = new MessageListAdapter<>(app);
        messages.addDatas(Arrays.asList(
                JSON.parseObject("{\"type\":\"peer\",\"senderId\":\"0\",\"receiverId\":\"5\"}", MessageBean.class),
                JSON.parseObject("{\"type\":\"group\",\"senderId\":\"5\",\"receiverId\":\"9\"}", MessageBean.class)));
        // One holder is bound to both positions, as a recycled row would be, so the second bind
        // must replace the photo the first one set.
        RecyclerView.ViewHolder row = messages.onCreateViewHolder(parent, 0);
        ImageView photo = row.itemView.findViewById(R.id.iv_in_messageFragment_of_photo);
        messages.onBindViewHolder(row, 0);
        assertEquals(R.mipmap.icon_of_default_user_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        messages.onBindViewHolder(row, 1);
        assertEquals(R.drawable.icon_of_group, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
