/*
 * Parcelable employee row with eight text fields, including three ticket counts, plus a comparator
 * that orders employees by one of those counts. The parcel constructor mirrors writeToParcel field
 * for field. EmployeeComparator parses the chosen count afresh on each comparison, so a sort of n
 * rows parses about n log n strings.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.gartavio.naoban.activity.adapter.WorkTicketAdapter;

import java.util.Comparator;

/**
 * 组织里的员工及其工单数（总、本年、本月，数字文本，可能为空）。
 */
public class EmployeeBean implements Parcelable {

    private String id;
    private String username;
    private String realname;
    private String portrait;
    private String appointment;
    /**
     * Counts are kept as text, and only EmployeeComparator turns them into numbers.
     */
    private String totalticket;
    private String yearticket;
    private String monthticket;

    public EmployeeBean() {
    }

    /**
     * Reads in the same order writeToParcel writes; the two must change together.
     */
    protected EmployeeBean(Parcel in) {
        id = in.readString();
        username = in.readString();
        realname = in.readString();
        portrait = in.readString();
        appointment = in.readString();
        totalticket = in.readString();
        yearticket = in.readString();
        monthticket = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    public String getTotalticket() {
        return totalticket;
    }

    public void setTotalticket(String totalticket) {
        this.totalticket = totalticket;
    }

    public String getYearticket() {
        return yearticket;
    }

    public void setYearticket(String yearticket) {
        this.yearticket = yearticket;
    }

    public String getMonthticket() {
        return monthticket;
    }

    public void setMonthticket(String monthticket) {
        this.monthticket = monthticket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(realname);
        dest.writeString(portrait);
        dest.writeString(appointment);
        dest.writeString(totalticket);
        dest.writeString(yearticket);
        dest.writeString(monthticket);
    }

    /**
     * Found by name when unparcelling, so it must stay public static and keep the name CREATOR.
     */
    public static final Creator<EmployeeBean> CREATOR = new Creator<EmployeeBean>() {
        @Override
        public EmployeeBean createFromParcel(Parcel in) {
            return new EmployeeBean(in);
        }

        @Override
        public EmployeeBean[] newArray(int size) {
            return new EmployeeBean[size];
        }
    };

    /**
     * 按工单数从多到少排序。mode：0 总数，1 本年，2 本月（同 WorkTicketAdapter.SortMode）。
     * An empty or non-numeric count counts as 0.
     */
    public static class EmployeeComparator implements Comparator<EmployeeBean> {

        /**
         * Compared against WorkTicketAdapter.SortMode.YEAR and MONTH. Any other value sorts by the
         * total count.
         */
        private int mode;

        public EmployeeComparator(int mode) {
            this.mode = mode;
        }

        @Override
        public int compare(EmployeeBean lhs, EmployeeBean rhs) {
            // Arguments are swapped to sort from most to fewest. With rhs at 5 and lhs at 12,
            // Double.compare(5, 12) is negative, so the employee with 12 comes first.
            return Double.compare(ticket(rhs), ticket(lhs));
        }

        private double ticket(EmployeeBean bean) {
            String value;
            switch (mode) {
                case WorkTicketAdapter.SortMode.YEAR:
                    value = bean.getYearticket();
                    break;
                case WorkTicketAdapter.SortMode.MONTH:
                    value = bean.getMonthticket();
                    break;
                default:
                    value = bean.getTotalticket();
                    break;
            }
            // A missing count sorts as 0, after every positive count.
            if (value == null)
                return 0;
            try {
                // trim lets padded text such as " 7 " parse, and decimals such as "3.5" keep their
                // fraction, so 3.5 sorts above 3.
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
