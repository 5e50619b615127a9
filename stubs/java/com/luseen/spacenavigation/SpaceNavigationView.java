/*
 * Stand-in for the SpaceNavigationView library: a bottom bar of the added items, half on each
 * side of a centre button. A click on an item calls onItemClick, or onItemReselected when it is
 * the item chosen already; the centre button calls onCentreButtonClick. The item icons are plain
 * placeholders, so each item shows its name under its icon, also after showIconOnly.
 */
package com.luseen.spacenavigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SpaceNavigationView extends LinearLayout {
    private static final String CURRENT_ITEM = "SpaceNavigationView.currentItem";

    private final List<SpaceItem> items = new ArrayList<>();
    private final List<Button> itemViews = new ArrayList<>();
    private final ImageButton centreButton;
    private SpaceOnClickListener listener;
    private int currentItem = -1;
    private int activeColor = Color.WHITE;
    private int inActiveColor = Color.LTGRAY;
    private boolean iconColorFilter = true;

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        centreButton = new ImageButton(context);
        centreButton.setContentDescription("centre");
        centreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCentreButtonClick();
            }
        });
        addView(centreButton);
    }

    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            currentItem = savedInstanceState.getInt(CURRENT_ITEM, -1);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CURRENT_ITEM, currentItem);
    }

    public void addSpaceItem(SpaceItem item) {
        final int index = items.size();
        items.add(item);
        Button view = new Button(getContext());
        view.setText(item.getItemName());
        view.setAllCaps(false);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setCompoundDrawablesWithIntrinsicBounds(0, item.getItemIcon(), 0, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index);
            }
        });
        itemViews.add(view);
        removeAllViews();
        for (int i = 0; i < itemViews.size(); i++) {
            if (i == (itemViews.size() + 1) / 2)
                addView(centreButton);
            addView(itemViews.get(i), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        if (itemViews.size() == 1)
            addView(centreButton);
        paintItems();
    }

    private void select(int index) {
        boolean reselected = index == currentItem;
        currentItem = index;
        paintItems();
        if (listener == null)
            return;
        if (reselected)
            listener.onItemReselected(index, items.get(index).getItemName());
        else listener.onItemClick(index, items.get(index).getItemName());
    }

    private void paintItems() {
        for (int i = 0; i < itemViews.size(); i++)
            itemViews.get(i).setTextColor(i == currentItem ? activeColor : inActiveColor);
    }

    /**
     * An empty body in this stub, so item names stay shown, unlike the library, which hides them
     * and shows icons alone.
     */
    public void showIconOnly() {
    }

    public void setSpaceBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setCentreButtonColor(int color) {
        centreButton.setBackgroundColor(color);
    }

    public void setActiveSpaceItemColor(int color) {
        activeColor = color;
        paintItems();
    }

    public void setInActiveSpaceItemColor(int color) {
        inActiveColor = color;
        paintItems();
    }

    public void setCentreButtonIconColorFilterEnabled(boolean enabled) {
        iconColorFilter = enabled;
        if (!enabled)
            centreButton.clearColorFilter();
    }

    public void setImageResource(int resId) {
        centreButton.setImageResource(resId);
        if (iconColorFilter)
            centreButton.setColorFilter(activeColor);
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }
}
