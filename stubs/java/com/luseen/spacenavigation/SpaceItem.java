/* Stand-in for the SpaceNavigationView library's SpaceItem: a bottom bar item's name and icon. */
package com.luseen.spacenavigation;

public class SpaceItem {
    private final String itemName;
    private final int itemIcon;

    public SpaceItem(String itemName, int itemIcon) {
        this.itemName = itemName;
        this.itemIcon = itemIcon;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemIcon() {
        return itemIcon;
    }
}
