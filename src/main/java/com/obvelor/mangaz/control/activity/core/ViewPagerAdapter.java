/*
 * Base pager adapter that uses each page's view as the page's key object. Subclasses build the
 * view in createView; the adapter attaches it to the container on instantiate and detaches it on
 * destroy, after the destroyItemView hook.
 */
package com.obvelor.mangaz.control.activity.core;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter {


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = createView(container, position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;

        // The hook runs while the view is still attached, so a subclass can release what the view
        // holds before it leaves the container.
        destroyItemView(container, position, v);

        container.removeView(v);

    }

    protected void destroyItemView(ViewGroup container, int position, View v) {
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Matches by identity because instantiateItem returns the view itself as the key.
        return view == o;
    }

    protected abstract View createView(ViewGroup container, int position);

}
