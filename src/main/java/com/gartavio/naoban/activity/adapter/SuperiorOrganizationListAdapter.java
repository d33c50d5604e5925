/*
 * Lists organizations by name in a RecyclerView. onCreate inflates the organization row and wraps
 * it in a holder that looks up the checkbox and name views once. onBind logs the holder and sets
 * the name from the item, cast to OrganizationInfoBean.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.OrganizationInfoBean;
import com.yolanda.nohttp.Logger;

public class SuperiorOrganizationListAdapter<T> extends BaseRecyclerAdapter<T> {
    private Context context;
    //布局填充器
    private LayoutInflater inflater;

    public SuperiorOrganizationListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        //将布局文件转化成view对象
        View view = inflater.inflate(R.layout.item_in_superior_organization_list_activity_of_organization, parent, false);
        return new OrganizationViewHolder(view);

    }


    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, T data) {
        Logger.e("viewHolder" + viewHolder);
        // A null item leaves the name text as the reused holder had it; the checkbox is not set
        // during binding.
        if (data != null)
            ((OrganizationViewHolder) viewHolder).tv_in_superiorOrganizationListItem_of_name.setText(((OrganizationInfoBean) data).getName());

    }

    /**
     * Looks up both row views once at creation so binding does not search the view tree each time.
     */
    public class OrganizationViewHolder extends Holder {

        public CheckBox cb_in_superiorOrganizationListItem_of_checked;
        public TextView tv_in_superiorOrganizationListItem_of_name;

        public OrganizationViewHolder(View itemView) {
            super(itemView);
            cb_in_superiorOrganizationListItem_of_checked = (CheckBox) itemView.findViewById(R.id.cb_in_superiorOrganizationListItem_of_checked);
            tv_in_superiorOrganizationListItem_of_name = (TextView) itemView.findViewById(R.id.tv_in_superiorOrganizationListItem_of_name);
        }
    }
}
