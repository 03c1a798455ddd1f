/*
 * Holds the users known to this computer in a synchronized map keyed by user id, together with one
 * permanent UserModel for the current user, which setUsers places in the map under its id.
 * setUsers first decides whether the set of ids is changing. If so it rebuilds the map, reusing
 * existing models; otherwise it updates each model in place. Only models whose property form
 * changed are notified individually, and the list's own observers are notified once afterward.
 * Readers that iterate lock on the map, and the friends and offered queries share one filter
 * excluding self, user id 1 and pending inviters.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.User;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Global model representing the my user information and the list of users known to a
 * particular computer's social network.
 * 
 * 
 */
public class UserListModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(UserListModel.class);
    
    /**
     * Created empty and never replaced, so observers attached to it survive every setUsers call;
     * setMyUser fills it once.
     */
    private final UserModel myUser;

    /**
     * All of the user information as keyed by userId is
     * here.
     */
    private final Map<Integer, UserModel> users = Collections.synchronizedMap(new HashMap<Integer, UserModel>());

    /**
     * Set by the most recent constructor call.
     */
    private static UserListModel self;

    public UserListModel() {
        myUser = new UserModel(null, true);
        self = this;
    }

    public static UserListModel getInstance() {
        assert self != null : "Unable to get UserListModel, instance not created yet.";
        return self;
    }

    public void clear() {
		users.clear();
		notifyUpdate();
    }

    public UserModel getMyUser() {
        return myUser;
    }

    public void setMyUser(User user) {
        log.info("UserListModel.myUser=" + user);
        
        // Checked only with assertions enabled; the current user is expected to be set once, while
        // it still has no data.
        assert myUser.isEmpty();
        myUser.setUser(user);
    }

    public UserModel getUser(int userId) {
        return users.get(userId);
    }

    public UserModel getUserByUsername(String username) {
        // Locks the map for the scan and returns the first model whose username matches, or null.
        synchronized (users) {
            for (UserModel u : users.values()) {
                if (LangUtils.equals(u.getUsername(), username)) {
                    return u;
                }
            }
            return null;
        }
    }

    /**
     * @return a sorted copy of the list of user models.
     */
    public List<UserModel> getUserModelsClone() {
        List<UserModel> userList = null;
        synchronized (users) {
            // The copy is taken under the lock and sorted after the lock is released, so sorting
            // does not block writers.
            userList = new ArrayList<UserModel>(users.values());
        }
        Collections.sort(userList);
        return userList;
    }

    public List<UserModel> getFriends() {
        final List<UserModel> userList = new ArrayList<UserModel>();
        synchronized (users) {
			for (UserModel u : users.values()) {
				final boolean inviter = u.isInvited() && u.isFriendshipInitiator();
				// Excludes the current user, user id 1, and users who were invited and started the
				// friendship themselves.
				if (!u.isSelf() && u.getUserId() != 1 && !inviter) {
					userList.add(u);
				}
			}
		}
		Collections.sort(userList);
        return userList;
    }

    public void modelUpdate(Model model) {
        notifyUpdate();
    }

    private boolean isChanging(int myUserId, User... userList) {
        final List<UserModel> current = getUserModelsClone();
        // Test size
        if (current.size() != userList.length) {
            return true;
        }
        // Test myUser
        if (myUserId != myUser.getUserId()) {
            // A different current user id forces a rebuild, so myUser can take the new id.
            return true;
        }
        // Test the remaining
        for (User u : userList) {
            // A null entry or an id not yet in the map counts as a change. With ids 2, 3 and 4
            // stored, an array of 2, 3 and 5 has the same size, but 5 is new, so this returns
            // true.
            if (u == null || !users.containsKey(u.getUserId())) {
                return true;
            }
        }
        return false;
    }

    public void setUsers(int myUserId, User... array) {
        final boolean listChanging = isChanging(myUserId, array);
        final List<UserModel> notifyTheseUsers = new ArrayList<UserModel>();
        if (listChanging) {
            Map<Integer, UserModel> existingUsers = new HashMap<Integer, UserModel>();
            // Existing models are saved before the map is emptied, so they can be reused below.
            synchronized (users) {
                existingUsers.putAll(users);
                users.clear();
            }
            synchronized (users) { // Reuse existing models where possible
                for (User user : array) {
                    if (user != null) {
                        UserModel model = existingUsers.get(user.getUserId());
                        // The entry for myUserId always goes into the permanent myUser model.
                        if (user.getUserId() == myUserId) {
                            model = myUser;
                        } else if (model == null || model == myUser) {
                            model = new UserModel();
                        }
                        // Update listener if change detected
                        final User oldUser = model.getUserObject();
                        model.setUser(user);
                        users.put(model.getUserId(), model);
                        // Comparing property forms means an identical user sends no per-user
                        // notification; a model with no previous user is always notified.
                        if (oldUser == null || !oldUser.toProperty().equals(user.toProperty())) {
                            notifyTheseUsers.add(model);
                        }
                    }
                }
            }
        } else { // The list has not changed, just update each individual user
            for (User u : array) {
                if (u != null) {
                    // isChanging has already confirmed that every non-null id is in the map, so
                    // this lookup finds a model.
                    final UserModel model = users.get(u.getUserId());
                    final User oldUser = model.getUserObject();
                    model.setUser(u);
                    // Update listener if change detected
                    if (oldUser == null || !oldUser.toProperty().equals(u.toProperty())) {
                        notifyTheseUsers.add(model);
                    }
                }
            }
        }
        // Checked only with assertions enabled; the array is expected to include the current user.
        assert myUser.getUserId() == myUserId : "We were not given my user.";
        // Notify all of the changes
        for (UserModel um : notifyTheseUsers) {
            um.notifyUpdate();
        }
        // Notify ourselves that we have an update
        if (listChanging || !notifyTheseUsers.isEmpty()) {
            log();
            notifyUpdate();
        }
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * @return true if any friend (not self, not user 1, not a pending inviter) is offered.
     */
    public boolean hasOffered() {
        synchronized (users) {
            for (UserModel u : users.values()) {
                final boolean inviter = u.isInvited() && u.isFriendshipInitiator();
                // Uses the same filter as getFriends and returns true at the first offered user
                // that passes it.
                if (!u.isSelf() && u.getUserId() != 1 && !inviter) {
                    if (u.isOffered()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void log() {
        final String cls = this.getClass().getSimpleName();
        log.info(cls + ".myUser=" + myUser);
        log.info(cls + ".users=" + users.size());
        for (UserModel u : users.values()) {
            log.info("  " + u);
        }
    }

}
