/*
 * Builds a root directory Item from an id and name, with a null parentId because a root has no
 * parent.
 */
package com.ixlalor.mobile.android.sharebox.model.factory;

import com.ixlalor.mobile.android.sharebox.model.bean.Item;

public class ItemFactory {

    public static Item createRootItem(Integer id, String name) {
        Item item = new Item();
        item.id = id;
        item.name = name;
        item.parentId = null;
        item.isDir = true;
        return item;

    }
}
