/*
 * Holds one user's profile as eighteen mutable string fields and makes it Parcelable. The bean has
 * no id field, so username is the first value written and read. writeToParcel and the Parcel
 * constructor share one fixed order for all eighteen strings. Every value, including the three
 * ticket counts and the vip times, stays unparsed text.
 */
package com.gartavio.naoban.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户信息（登录、个人中心、好友资料）。
 */
public class UserInfoBean implements Parcelable {

    private String username;
    private String realname;
    private String portrait;
    private String status;
    private String level;
    /**
     * viptime and enjoytime are opaque strings here; no format is checked or parsed.
     */
    private String viptime;
    private String enjoytime;
    private String vipaddr;
    private String viptitle;
    private String company;
    private String department;
    private String appointment;
    private String intro;
    private String city;
    private String province;
    /**
     * totalticket, yearticket and monthticket are strings, so adding or comparing them needs a
     * parse first; compared as text, "10" sorts before "9".
     */
    private String totalticket;
    private String yearticket;
    private String monthticket;

    /**
     * Kept explicit because declaring the Parcel constructor removes the implicit one; a bean made
     * here has every field null.
     */
    public UserInfoBean() {
    }

    /**
     * Reads eighteen strings in writeToParcel's order. Since every value has the same type, a
     * mismatch never fails at runtime: if writeToParcel put city before intro while this stayed
     * unchanged, the restored bean would show the city as intro and the intro as city.
     */
    protected UserInfoBean(Parcel in) {
        username = in.readString();
        realname = in.readString();
        portrait = in.readString();
        status = in.readString();
        level = in.readString();
        viptime = in.readString();
        enjoytime = in.readString();
        vipaddr = in.readString();
        viptitle = in.readString();
        company = in.readString();
        department = in.readString();
        appointment = in.readString();
        intro = in.readString();
        city = in.readString();
        province = in.readString();
        totalticket = in.readString();
        yearticket = in.readString();
        monthticket = in.readString();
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getViptime() {
        return viptime;
    }

    public void setViptime(String viptime) {
        this.viptime = viptime;
    }

    public String getEnjoytime() {
        return enjoytime;
    }

    public void setEnjoytime(String enjoytime) {
        this.enjoytime = enjoytime;
    }

    public String getVipaddr() {
        return vipaddr;
    }

    public void setVipaddr(String vipaddr) {
        this.vipaddr = vipaddr;
    }

    public String getViptitle() {
        return viptitle;
    }

    public void setViptitle(String viptitle) {
        this.viptitle = viptitle;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getAppointment() {
        return appointment;
    }

    public void setAppointment(String appointment) {
        this.appointment = appointment;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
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

    /**
     * Returns 0 because only strings are written, and none of them are file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the eighteen fields from username to monthticket. A new field needs a matching write
     * here and a read at the same position in the Parcel constructor; a null field is written here
     * and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(realname);
        dest.writeString(portrait);
        dest.writeString(status);
        dest.writeString(level);
        dest.writeString(viptime);
        dest.writeString(enjoytime);
        dest.writeString(vipaddr);
        dest.writeString(viptitle);
        dest.writeString(company);
        dest.writeString(department);
        dest.writeString(appointment);
        dest.writeString(intro);
        dest.writeString(city);
        dest.writeString(province);
        dest.writeString(totalticket);
        dest.writeString(yearticket);
        dest.writeString(monthticket);
    }

    /**
     * The platform finds this public static field by name to turn a Parcel back into a
     * UserInfoBean, or to allocate an array of them.
     */
    public static final Creator<UserInfoBean> CREATOR = new Creator<UserInfoBean>() {
        @Override
        public UserInfoBean createFromParcel(Parcel in) {
            return new UserInfoBean(in);
        }

        @Override
        public UserInfoBean[] newArray(int size) {
            return new UserInfoBean[size];
        }
    };
}
