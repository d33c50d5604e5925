/*
 * Lists root organizations by name in a single row layout. It uses the same organization item
 * layout as OrganizationListAdapter, but onBind sets only the name text here. The checkbox and
 * arrow keep whatever state the layout gives them. An empty or null name is replaced by 群id: and
 * the organization id.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.RootOrganizationBean;
import com.yolanda.nohttp.Logger;

public class RootOrganizationListAdapter<T> extends BaseRecyclerAdapter<RootOrganizationBean> {

    private Context context;
    private LayoutInflater inflater;
    public RootOrganizationListAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }
    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // viewType is ignored because every row is an organization row.
        View view = inflater.inflate(R.layout.item_in_organization_list_activity_of_organization, parent, false);
        return new OrganizationViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, RootOrganizationBean data) {
        Logger.e("viewHolder"+viewHolder);
        // A null item returns early, leaving the recycled row's previous name.
        if(data==null) return;
        String name;
        // For example, an organization with no name and id 7 displays "群id:7".
        if(TextUtils.isEmpty(data.getName())){
            name="群id:"+data.getId();
        }else {
            name = data.getName();
        }
        ((OrganizationViewHolder) viewHolder).tv_in_organizationListItem_of_name.setText(name);
    }


    /**
     * Finds the checkbox, arrow and name views once per inflated row, although onBind only writes
     * the name.
     */
    public class OrganizationViewHolder extends BaseRecyclerAdapter<RootOrganizationBean>.Holder{
        public CheckBox cb_in_organizationListItem_of_checked;
        public ImageView iv_in_organizationListItem_of_rightArrow;
        public TextView tv_in_organizationListItem_of_name;
        public OrganizationViewHolder(View itemView) {
            super(itemView);
            cb_in_organizationListItem_of_checked = (CheckBox) itemView.findViewById(R.id.cb_in_organizationListItem_of_checked);
            iv_in_organizationListItem_of_rightArrow = (ImageView) itemView.findViewById(R.id.iv_in_organizationListItem_of_rightArrow);
            tv_in_organizationListItem_of_name = (TextView) itemView.findViewById(R.id.tv_in_organizationListItem_of_name);
        }
    }
}
