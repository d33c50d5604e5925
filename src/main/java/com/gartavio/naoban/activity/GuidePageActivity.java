/*
 * Runs a first-launch guide as a three-page image pager with a row of indicator dots. Each
 * createViews call adds one page view and one matching dot, so the views and dotList lists share
 * indices. Selecting a page moves the highlight to that page's dot and shows the start button only
 * on the last page. The start button opens MainActivity or LoginActivity depending on the stored
 * login flag, then closes the guide.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GuidePageActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    private LinearLayout ll_in_guidePageActivity_of_dot;
    private ViewPager vp_in_guidePageActivity_of_content;
    private Button btn_in_guidePagerActivity_of_start;
    private List<View> views;
    private List<View> dotList;
    /**
     * Read by page position in instantiateItem, so its order and length must match the createViews
     * calls (three of each). The adapter's page count comes from views, not from this array.
     */
    private int[] images = new int[]{R.mipmap.guide_page1, R.mipmap.guide_page2, R.mipmap.start_bg};
    /**
     * Index of the highlighted dot. It starts at 0 and is updated in onPageSelected.
     */
    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        vp_in_guidePageActivity_of_content = (ViewPager) findViewById(R.id.vp_in_guidePageActivity_of_content);
        btn_in_guidePagerActivity_of_start = (Button) findViewById(R.id.btn_in_guidePagerActivity_of_start);
        ll_in_guidePageActivity_of_dot = (LinearLayout) findViewById(R.id.ll_in_guidePageActivity_of_dot);
        views = new ArrayList<View>();
        dotList = new ArrayList<>();
        //第一步：添加数据views
        createViews(R.mipmap.guide_page1);
        createViews(R.mipmap.guide_page2);
        createViews(R.mipmap.start_bg);
        //第二步：给viewpager添加adapter
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter();
        vp_in_guidePageActivity_of_content.setAdapter(pagerAdapter);
        //第三步：给viewPager添加监听事件
        vp_in_guidePageActivity_of_content.addOnPageChangeListener(this);
        vp_in_guidePageActivity_of_content.setCurrentItem(currentIndex);

        //切换背景
        dotList.get(currentIndex).setBackgroundResource(R.mipmap.icon_of_dot_selected);

        btn_in_guidePagerActivity_of_start.setOnClickListener(this);
    }

    /**
     * 添加引导页和指示点
     *
     * @param res
     */
    private void createViews(int res) {
        //添加imageview到viewpager中
        ImageView imageView = new ImageView(this);
        ViewGroup.LayoutParams lp =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        views.add(imageView);

        //将dot 添加到线性布局中
        View v = new View(this);
        // The 8 dp width and height are converted to pixels, for example 16 px at density 2. The
        // 16 margins are set in raw pixels, not dp.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()), (int)
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        llp.leftMargin = 16;
        llp.rightMargin = 16;
        v.setLayoutParams(llp);
        ll_in_guidePageActivity_of_dot.addView(v);
        v.setBackgroundResource(R.mipmap.icon_of_dot_normal);
        dotList.add(v);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // The stored login flag picks the destination. finish() removes the guide so Back does not
        // return to it.
        if(SharedPreferencesManager.getInstance().isLogin()){
            intent.setClass(this,MainActivity.class);
        }else{
            intent.setClass(this,LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The old dot is cleared before the new one is set. If position equals currentIndex, the
        // dot therefore ends up selected rather than cleared.
        dotList.get(currentIndex).setBackgroundResource(R.mipmap.icon_of_dot_normal);
        dotList.get(position).setBackgroundResource(R.mipmap.icon_of_dot_selected);
        currentIndex = position;
        // With three pages the last index is 2, so the start button is visible only on the third
        // page and hidden when swiping back.
        if(position == dotList.size()-1){
            btn_in_guidePagerActivity_of_start.setVisibility(View.VISIBLE);
        }else{
            btn_in_guidePagerActivity_of_start.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    class ImagePagerAdapter extends PagerAdapter {
        private LinkedList<View> recycle = new LinkedList<View>();

        @Override
        public int getCount() {
            // The page count follows the views list built by createViews.
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page uses its own view as the key returned by instantiateItem, so identity
            // comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // With an empty recycle list, the prebuilt view for this position is used. Its
            // background is set again from images each time it is attached.
            if (recycle.isEmpty()) {
                view = views.get(position);
            } else {
                view = recycle.pop();
            }
            view.setBackgroundResource(images[position]);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the prebuilt view at this position, the same one instantiateItem attaches
            // when the recycle list is empty.
            container.removeView(views.get(position));
        }
    }
}
