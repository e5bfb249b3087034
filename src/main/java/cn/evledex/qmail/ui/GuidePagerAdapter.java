/*
 * Supplies the guide ViewPager with one page per image resource in guideImageIds, inflating each
 * page only when the pager asks for it. Only the page at the last index shows the enter button,
 * which is bound to a GuideEnterClickListener that leaves for the login screen. Each page view is
 * added to and removed from the container here, and that view is also the key object returned to
 * the pager, which isViewFromObject depends on.
 */
package cn.evledex.qmail.ui;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.evledex.qmail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于连接滑动切换效果的类
 *
 */
class GuidePagerAdapter extends PagerAdapter {
    final GuideActivity guideActivity;
    /**
     * The list order is the page order, and both the page count and the last-page check read its
     * size, so appending an image moves the enter button to the new last page.
     */
    List<Integer> guideImageIds;

    GuidePagerAdapter(GuideActivity guideActivity) {
        super();
        guideImageIds = new ArrayList<>();
        this.guideActivity = guideActivity;
        guideImageIds.add(R.mipmap.guide_one);
        guideImageIds.add(R.mipmap.guide_two);
        guideImageIds.add(R.mipmap.guide_three);
    }

    @Override
    public int getCount()
    {
        return guideImageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj)
    {
        // Identity comparison is enough here because instantiateItem returns the inflated page
        // view itself as the key.
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup viewgroup, int i)
    {
        // Inflated without a parent; the match-parent params are supplied in addView
        // below.
        View view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.guide_img, null);
        ImageView guideImg = view.findViewById(R.id.guide_img);
        Button enterButton = view.findViewById(R.id.enter);
        guideImg.setImageResource(guideImageIds.get(i));
        // 最后一页显示进入按钮
        if (i == guideImageIds.size() - 1) {
            enterButton.setVisibility(View.VISIBLE);
            enterButton.setOnClickListener(new GuideEnterClickListener(this));
        } else {
            enterButton.setVisibility(View.GONE);
        }
        viewgroup.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup viewgroup, int i, Object obj)
    {
        viewgroup.removeView((View) obj);
    }
}
