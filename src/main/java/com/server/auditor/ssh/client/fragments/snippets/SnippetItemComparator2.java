/*
 * Orders snippets so plain ones come before port knocking items, and items of the same kind by
 * title ignoring case.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class SnippetItemComparator2  implements Comparator {


    public int compareItems(SnippetItem itemOne, SnippetItem itemTwo) {
        // Two port knocking items score -1 then +1, i.e. 0, and fall to title order; a port
        // knocking first item against a plain one gives 1.
        int result = 0;
        if (itemTwo instanceof PortKnockingItem) {
            result = -1;
        }
        if (itemOne instanceof PortKnockingItem){
            result ++ ;
        }
        if(result == 0)
            result = itemOne.getTitle().compareToIgnoreCase(itemTwo.getTitle());
        return result;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((SnippetItem)lhs, (SnippetItem)rhs);
    }
}
