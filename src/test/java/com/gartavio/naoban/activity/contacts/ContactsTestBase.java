package com.gartavio.naoban.activity.contacts;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the contacts and organizations tests do on the screens: read and tap list rows, use a popup
 * menu, hand a finished screen's result back, wait for a toast.
 */
abstract class ContactsTestBase extends AppTestBase {

    /** The phones of the users the tests sign in as. */
    static final String ME = "13900000001";
    static final String B = "13900000002";
    static final String C = "13900000003";
    static final String D = "13900000004";

    /** Signs in and opens the contacts tab. */
    static MainActivity contactsTab(String phone) throws Exception {
        MainActivity main = signIn(phone);
        main.findViewById(R.id.rb_in_mainActivity_of_contacts).performClick();
        waitFor("the contacts tab", () -> main.findViewById(R.id.rv_in_contactFragment_of_friends) != null);
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** A view of the tab the main screen shows. */
    static View tabView(MainActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_in_mainActivity_of_content).getView().findViewById(id);
    }

    /** The rows a pull-to-refresh list shows now, laid out. */
    static List<View> rows(View ptr) {
        RecyclerView list = null;
        for (int i = 0; i < ((ViewGroup) ptr).getChildCount(); i++) {
            if (((ViewGroup) ptr).getChildAt(i) instanceof RecyclerView) {
                list = (RecyclerView) ((ViewGroup) ptr).getChildAt(i);
            }
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The texts a list shows, one "text text" per row. */
    static List<String> texts(View ptr) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(ptr)) {
            texts.add(text(row));
        }
        return texts;
    }

    /** The shown texts of a row, joined by spaces. */
    static String text(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = text(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : " ").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** Waits until the list shows {@code n} rows and returns them. */
    static List<View> waitRows(View ptr, int n) throws Exception {
        waitFor(n + " rows", () -> rows(ptr).size() == n);
        return rows(ptr);
    }

    /** A view of the popup menu shown last. */
    static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Hands the result of the finished {@code callee} back to {@code caller}. */
    static void back(Activity caller, Activity callee) {
        assertTrue(callee.getClass().getSimpleName() + " is still open", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Taps the row of {@code caller} that opens EditActivity, enters the text and hands it back. */
    static void edit(Activity caller, int row, String text) {
        caller.findViewById(row).performClick();
        EditActivity edit = next(caller, EditActivity.class);
        type(edit, R.id.et_in_editActivity_of_content, text);
        edit.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        back(caller, edit);
    }

    /** In the contact picker {@code caller} opened, showing {@code n} rows, taps the rows given and confirms. */
    static void choose(Activity caller, int n, int... rows) throws Exception {
        ChooseContactActivity choose = next(caller, ChooseContactActivity.class);
        List<View> views = waitRows(choose.findViewById(R.id.rv_in_chooseContactActivity_of_contact), n);
        for (int row : rows) {
            views.get(row).performClick();
        }
        choose.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        back(caller, choose);
    }

    static void waitToast(String text) throws Exception {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
