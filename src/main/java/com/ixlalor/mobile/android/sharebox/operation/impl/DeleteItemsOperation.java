/*
 * Deletes items one at a time, sending a DELETE for each and collecting the ones the server
 * acknowledged. execute walks the collection, reports progress before each request and passes each
 * item to executeOnce. The result is the list of items whose DELETE returned an OK status; failed
 * or aborted ones are left out.
 */
package com.ixlalor.mobile.android.sharebox.operation.impl;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpException;
import com.ixlalor.mobile.android.sharebox.http.RestURLResolver;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.operation.ItemOperation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Operation to delete items.
 */
public class DeleteItemsOperation extends ItemOperation {

    private static final long serialVersionUID = 6796557254742390202L;

    /**
     * URL template holding an itemId part, filled in per item.
     */
    private String genericResourceUrl;

    private Collection<Item> items;

    /**
     * Grows during execute and is returned as the result.
     */
    private ArrayList<Item> deletedItems;

    public DeleteItemsOperation(String genericResourceUrl, final Collection<Item> items) {
        // Both parent arguments are null because each request builds its own URL in executeOnce.
        super(null, null);
        this.genericResourceUrl = genericResourceUrl;
        this.items = items;
        deletedItems = new ArrayList<Item>();
    }

    @Override
    public Object execute() throws AdvHttpException {
        long progressDone = 0;
        for (Item i : items) {
            // Progress is reported before each request, so three items give (3, 0), (3, 1), (3, 2)
            // and never (3, 3).
            fireProgress(Long.valueOf(items.size()), progressDone++);
            if (executeOnce(i)) {
                deletedItems.add(i);
            }
        }
        return deletedItems;
    }

    private boolean executeOnce(Item i) throws AdvHttpException {
        // The inherited item field is set to the item being deleted before its request is made.
        item = i;
        final String resourceUrl = RestURLResolver.resolve(genericResourceUrl, new RestURLResolver.URLPart("itemId", item.id + ""));
        HttpRequest httpRequest = advHttpRequester.delete(resourceUrl);
        advHttpRequester.check(httpRequest);
        // An abort counts the current item as not deleted, whatever the response was.
        if (isAborted()) {
            return false;
        }
        return httpRequest.ok();
    }

}
