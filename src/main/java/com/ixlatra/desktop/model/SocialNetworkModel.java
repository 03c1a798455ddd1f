/*
 * Joins the user list and computer list models into one observable. The constructor creates both
 * lists, subscribes to each and registers itself as the static instance, so a change in either
 * list is re-broadcast to this model's observers. Queries about the current user's offering and
 * local-folder settings combine the user's own flags with the computer list's backup targets. A
 * user's connection time is derived from that user's connected computers and pushed into the
 * UserModel. A nested builder fills both lists with fixed sample data.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.interfaces.IModelObserver;

import java.util.List;

/**
 * <p>
 * Global social network model, combining the user list and the computer list.
 */
public class SocialNetworkModel extends Model implements IModelObserver {
    private final ComputerListModel computerListModel;
    private final UserListModel userListModel;
    /**
     * Set by the most recent constructor call, so building another instance, including through the
     * sample builder, replaces what getInstance returns.
     */
    private static SocialNetworkModel self;

    public static SocialNetworkModel getInstance() {
        // The assert runs only with assertions enabled; otherwise a call before construction
        // returns null.
        assert self != null : "Unable to get SocialNetworkModel, instance not created yet.";
        return self;
    }

    public SocialNetworkModel() {
        this.computerListModel = new ComputerListModel();
        this.userListModel = new UserListModel();
        // Our observables
        this.userListModel.addObserver(this);
        this.computerListModel.addObserver(this);

        self = this;
    }

    public void clear() {
        computerListModel.clear();
        userListModel.clear();
    }

    public UserModel getMyUser() {
        return userListModel.getMyUser();
    }

    public UserListModel getUsers() {
        return userListModel;
    }

    public ComputerModel getMyComputer() {
        return computerListModel.getMyComputer();
    }

    public ComputerListModel getComputers() {
        return computerListModel;
    }

    public ComputerModel getCpc() {
        return getComputers().getCpc();
    }

    public List<ComputerModel> getUserComputers(int userId) {
        return computerListModel.getUserComputers(userId);
    }

    /**
     * @return true if my user auto-offers itself or we are backing up to our own computers.
     */
    public boolean isAutoOfferSelf() {
        // The computer list is consulted only when the user's own flag is false.
        boolean autoOfferSelf = getMyUser().isAutoOfferSelf();
        if (!autoOfferSelf) {
            autoOfferSelf = computerListModel.isBackingUpToOwn();
        }
        return autoOfferSelf;
    }

    /**
     * @return true if my user allows local folders or we are backing up to a folder.
     */
    public boolean isAllowLocalFolders() {
        boolean allowLocalFolders = getMyUser().isAllowLocalFolders();
        if (!allowLocalFolders) {
            // As above, the folder check on the computer list runs only when the user flag is
            // false.
            allowLocalFolders = computerListModel.isBackingUpToFolder();
        }
        return allowLocalFolders;
    }

    public void handleModelUpdate(ComputerListModel model) {
        notifyUpdate();
    }

    public void handleModelUpdate(UserListModel model) {
        notifyUpdate();
    }

    public static class Test {
        public static SocialNetworkModel buildSample() {
            // Constructing here replaces the static instance. The fixture makes user 2 the current
            // user, gives user 1 the server display name and assigns computer 42 to user 1.
            SocialNetworkModel social = new SocialNetworkModel();
            User matt = new User();
            matt.setUserId(2);
            matt.setFirstName("Alice");
            matt.setUsername("alice@mail.example");
            matt.setOrgName("Example Org");
            matt.setOffered(true);
            User brian = new User();
            brian.setUserId(3);
            brian.setFirstName("Bob");
            brian.setUsername("bob@mail.example");
            brian.setOrgName("Example Org");
            brian.setOffered(true);
            User colt = new User();
            colt.setUserId(4);
            colt.setFirstName("Carol");
            colt.setUsername("carol@mail.example");
            colt.setOrgName("Example Org");
            User cpc = new User();
            cpc.setUserId(1);
            cpc.setFirstName("Backup Server");
            cpc.setUsername("cpc@mail.example");
            cpc.setOrgName("Example Org");
            cpc.setOffered(true);

            social.getUsers().setMyUser(matt);
            // The first argument gives the current user's id, so setUsers stores user 2 in the
            // shared current-user model.
            social.getUsers().setUsers(matt.getUserId(), matt, brian, colt, cpc);

            social.getComputers().setComputers(
                    new Computer(1, "Laptop", matt.getUserId(), true, false, true, false, false, true),
                    new Computer(2, "Desktop", matt.getUserId(), false, false, true, false, true, true),
                    new Computer(3, "Desktop", brian.getUserId(), false, false, false, false, true, true),
                    new Computer(4, "Desktop", colt.getUserId(), false, false, false, true, false, true),
                    new Computer(42, cpc.getDisplayName(), cpc.getUserId(), false, true, false, true, false, true));

            return social;
        }
    }

    public boolean isCpcUser(int userId) {
        ComputerModel cpc = computerListModel.getCpc();
        if (cpc != null) {
            // When no such computer is found, every user id yields false.
            return userId == cpc.getUserId();
        }
        return false;
    }

    /**
     * Call when a user connected state has changed. Sets the user's connected time
     * to the oldest connected time of its connected computers and notifies the UserModel.
     * 
     * @param userId
     */
    public void notifyUserConnected(int userId) {
        // Get all the ComputerModels belonging to this user
        long oldest = Long.MAX_VALUE;
        // Long.MAX_VALUE marks that no connected computer has been found yet. For connected
        // computers at 5000 and 3000 and a disconnected one at 1000, the result is 3000.
        List<ComputerModel> userComputers = getUserComputers(userId);
        for (ComputerModel c : userComputers) {
            boolean connected = ComputerListModel.getInstance().isConnected(c);
            if (connected && c.getConnectedTimeInMillis() < oldest) {
                oldest = c.getConnectedTimeInMillis();
            }
        }
        // A user with no connected computers gets 0.
        if (oldest == Long.MAX_VALUE) {
            oldest = 0;
        }
        final UserModel u = getUsers().getUser(userId);
        // Unknown user ids are skipped without error.
        if (u != null) {
            u.setConnectedTimeInMillis(oldest);
            u.notifyConnectedUpdate();
        }

    }

    public void notifyAllUserConnected() {
        // Works on a sorted copy, so the user map is not locked while each user is updated and
        // notified.
        List<UserModel> users = getUsers().getUserModelsClone();
        for (UserModel u : users) {
            notifyUserConnected(u.getUserId());
        }
    }

    /**
     * @return true if the user list or the computer list is empty.
     */
    public boolean isEmpty() {
        // True when either list alone is empty, for example when users are loaded but no computers
        // yet.
        return userListModel.isEmpty() || computerListModel.isEmpty();
    }

    public void log() {
        userListModel.log();
        computerListModel.log();
    }
}
