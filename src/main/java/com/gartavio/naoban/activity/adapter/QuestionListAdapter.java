/*
 * Shows help questions as plain text. Each item, whatever its type, is rendered through its
 * toString() into the row's single text view.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;

public class QuestionListAdapter<E> extends BaseRecyclerAdapter<E> {

    private Context context;
    private LayoutInflater inflater;
    public QuestionListAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // viewType is ignored; every row is a question row.
        View view = inflater.inflate(R.layout.item_in_help_activity_of_question, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, E data) {
        // A null item returns early, so the recycled row keeps its previous question text.
        if(data==null) return;
        ((ViewHolder) viewHolder).tv_in_help_list_of_question.setText(data.toString());
    }


    /**
     * Finds the question text view once per inflated row.
     */
    public  class ViewHolder extends  Holder{
        public TextView tv_in_help_list_of_question;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_in_help_list_of_question = (TextView) itemView.findViewById(R.id.tv_in_help_list_of_question);
        }
    }
}
