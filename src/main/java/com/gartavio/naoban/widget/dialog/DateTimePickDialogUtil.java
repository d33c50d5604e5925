/*
 * Shows an AlertDialog holding a date picker and a 24-hour time picker, preset from the initial
 * text or, failing that, from now. The class listens to both pickers and rewrites the dialog title
 * with the selected value after each change. The positive button reads the pickers once more,
 * writes the result into the given TextView and passes the same string to the callback if one is
 * set; seconds are always 00.
 */
package com.gartavio.naoban.widget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gartavio.naoban.R;
import com.gartavio.naoban.listener.BaseCallBack;
import com.gartavio.naoban.utils.common.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择：确定后把 "yyyy-MM-dd HH:mm:ss"（秒为 00）写进 TextView，并交给回调。
 * 初始时间为空或读不出时从现在开始。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Activity activity;
    private String initDateTime;
    private BaseCallBack callBack;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AlertDialog ad;
    private String dateTime;

    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    /**
     * 在 dateTimePicKDialog 之后设置也可以，确定时才读取
     */
    public void setCallBack(BaseCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Builds and shows the dialog at once; each call inflates new pickers and replaces the fields
     * that updateTitle and readPickers read.
     */
    public AlertDialog dateTimePicKDialog(final TextView inputDate) {
        View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.dialog_date_time_pick, null);
        datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.dp_in_dateTimePickDialog_of_date);
        timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.tp_in_dateTimePickDialog_of_time);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getInitDate());
        // Calendar months are 0-based, as DatePicker.init expects, so the month is passed without
        // adjustment.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
        // Read back through the pickers so the first title has the same format as later ones, with
        // seconds already cut to 00.
        dateTime = readPickers();

        ad = new AlertDialog.Builder(activity)
                .setTitle(dateTime)
                .setView(dateTimeLayout)
                .setPositiveButton(R.string.date_time_pick_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dateTime = readPickers();
                        inputDate.setText(dateTime);
                        if (callBack != null) {
                            callBack.callBack(dateTime);
                        }
                    }
                })
                .setNegativeButton(R.string.date_time_pick_cancel, null)
                .show();
        return ad;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        updateTitle();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        updateTitle();
    }

    // 标题显示当前选中的时间
    private void updateTitle() {
        dateTime = readPickers();
        // ad is assigned only after show() returns, so a change before that has no title to
        // update.
        if (ad != null) {
            ad.setTitle(dateTime);
        }
    }

    private Date getInitDate() {
        Date date = DateUtils.stringToDate(initDateTime, PATTERN);
        // 空或读不出时 stringToDate 给出 1970 年
        return date.getTime() == 0 ? new Date() : date;
    }

    private String readPickers() {
        Calendar calendar = Calendar.getInstance();
        // Milliseconds from getInstance are left as they are, but the pattern has no millisecond
        // field, so the output is unaffected.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        return DateUtils.dateToStr(calendar.getTime(), PATTERN);
    }
}
