/*
 * Lists the given users' ids in iteration order and keeps duplicates; an empty collection gives an
 * empty list, never null.
 */
package com.ixnefen.mobicare.quickblox.utils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionsUtils {

    public static ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        for (QBUser user : selectedUsers) {
            opponentsIds.add(user.getId());
        }
        return opponentsIds;
    }
}
