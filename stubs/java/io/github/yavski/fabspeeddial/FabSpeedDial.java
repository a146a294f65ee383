/*
 * Stand-in for io.github.yavski:fab-speed-dial, which no registry here serves. It keeps only what
 * the app uses: the menu named by the fabMenu attribute, a main "+" button that opens and closes
 * one button per menu item, and the listener told of the item pressed.
 */
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

public class FabSpeedDial extends LinearLayout {
    private SimpleMenuListenerAdapter menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FabSpeedDial);
        PopupMenu popupMenu = new PopupMenu(context, this);
        popupMenu.inflate(attributes.getResourceId(R.styleable.FabSpeedDial_fabMenu, 0));
        attributes.recycle();

        Menu menu = popupMenu.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            Button itemButton = new Button(context);
            itemButton.setText(item.getTitle());
            itemButton.setVisibility(GONE);
            itemButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                    if (menuListener != null) menuListener.onMenuItemSelected(item);
                }
            });
            addView(itemButton);
        }

        Button mainButton = new Button(context);
        mainButton.setText("+");
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(mainButton);
    }

    /** Shows the item buttons when they are hidden, and hides them when they show. */
    private void toggle() {
        for (int i = 0; i < getChildCount() - 1; i++) {
            View itemButton = getChildAt(i);
            itemButton.setVisibility(itemButton.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    public void setMenuListener(SimpleMenuListenerAdapter menuListener) {
        this.menuListener = menuListener;
    }
}
