package com.ixlatra.desktop.model;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixlatra.common.User;

import org.junit.jupiter.api.Test;

class UserListModelTest {

    private static User user(int id) {
        User u = new User();
        u.setUserId(id);
        return u;
    }

    @Test
    void listWithANullEntryStillReplacesTheUsers() {
        UserListModel model = new UserListModel();
        model.setUsers(7, user(7), user(8));
        model.setUsers(7, user(7), null);
        assertNotNull(model.getUser(7));
        assertNull(model.getUser(8));
    }
}
