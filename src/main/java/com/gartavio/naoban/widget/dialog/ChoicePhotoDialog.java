/*
 * Builds a title-less dialog with a transparent window background from a layout holding two
 * buttons. Each button dismisses the dialog and then passes a fixed Integer to the caller's
 * callback; the Builder only carries the context and callback into create.
 */
package com.gartavio.naoban.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.gartavio.naoban.R;
import com.gartavio.naoban.listener.BaseCallBack;

/**
 * 选择头像来源：拍照回调 callBack(0)，相册回调 callBack(1)，参数是 Integer
 */
public class ChoicePhotoDialog extends Dialog {

    public ChoicePhotoDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private BaseCallBack callBack;

        public Builder(Context context, BaseCallBack callBack) {
            this.context = context;
            this.callBack = callBack;
        }

        /**
         * Each call inflates a new dialog and returns it without showing it, so the caller must
         * call show.
         */
        public ChoicePhotoDialog create() {
            final ChoicePhotoDialog dialog = new ChoicePhotoDialog(context);
            // Must come before setContentView; requesting a window feature after content is set
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_choice_photo);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.findViewById(R.id.btn_in_choicePhotoDialog_of_camera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callBack.callBack(Integer.valueOf(0)); // 拍照
                }
            });
            dialog.findViewById(R.id.btn_in_choicePhotoDialog_of_album).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    callBack.callBack(Integer.valueOf(1)); // 相册
                }
            });
            return dialog;
        }
    }
}
