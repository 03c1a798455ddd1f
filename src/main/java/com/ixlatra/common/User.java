package com.ixlatra.common;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Collections;
import java.util.Properties;

/**
 * A user of the social network as the authority describes it. The friendship with this client's
 * user is a status code: I invited, A accepted, D declined. Flags that the authority adds over time
 * are kept in the properties.
 */
public class User implements IUser, Serializable, Cloneable, IProtobufSerializable<CoreStructure.User> {

    private static final long serialVersionUID = -6906436316926224075L;

    public static final String PROPERTY_SEP = ",";

    private static final String INVITED = "I";
    private static final String ACCEPTED = "A";
    private static final String DECLINED = "D";
    /**
     * The request space code of a friend who asks for space; "D" denies it.
     */
    private static final String REQUESTED = "R";

    private interface Keys {
        String NICKNAME = "nickname";
        String FRIENDSHIP_INITIATOR = "friendshipInitiator";
        String REQUEST_SPACE = "requestSpaceCode";
        String LOCKED_SECURITY_KEY = "lockedSecurityKey";
        String SSO_AUTH_ENABLED = "ssoAuthEnabled";
        String AUTO_OFFER_SELF = "autoOfferSelf";
        String ALLOW_LOCAL_FOLDERS = "allowLocalFolders";
        String TWITTER_SCREEN_NAME = "twitterScreenName";
        String BLOCKED = "blocked";
    }

    private static final String NULL = "null";

    private int userId;
    private String userUid;
    private String firstName;
    private String lastName;
    private String username;
    private String email;
    private String orgName;
    private int orgId;
    private int parentOrgId;
    private String friendshipStatus;
    private boolean offered;
    private long offeredBytes;
    /**
     * True when the username was taken from the authority location in the config, not from the
     * authority itself.
     */
    private boolean usernameFromAuthorityLocationConfig;
    private Properties properties = new Properties();

    public User() {
    }

    @Override
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String getUserUid() {
        return userUid;
    }

    public void setUserUid(String userUid) {
        this.userUid = userUid;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(int parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    public String getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    @Override
    public boolean isInvited() {
        return INVITED.equals(friendshipStatus);
    }

    @Override
    public boolean isAccepted() {
        return ACCEPTED.equals(friendshipStatus);
    }

    @Override
    public boolean isDeclined() {
        return DECLINED.equals(friendshipStatus);
    }

    /**
     * @return true if this user asked for the friendship
     */
    public boolean isFriendshipInitiator() {
        return isPropertyTrue(Keys.FRIENDSHIP_INITIATOR);
    }

    @Override
    public boolean isOffered() {
        return offered;
    }

    public void setOffered(boolean offered) {
        this.offered = offered;
    }

    @Override
    public long getOfferedBytes() {
        return offeredBytes;
    }

    public void setOfferedBytes(long offeredBytes) {
        this.offeredBytes = offeredBytes;
    }

    @Override
    public boolean isRequestForSpace() {
        return REQUESTED.equals(getProperty(Keys.REQUEST_SPACE));
    }

    public void setRequestSpaceCode(String code) {
        setProperty(Keys.REQUEST_SPACE, code);
    }

    @Override
    public String getNickname() {
        return getProperty(Keys.NICKNAME);
    }

    public void setNickname(String nickname) {
        setProperty(Keys.NICKNAME, nickname);
    }

    /**
     * The nickname, else the first and last name, else the username.
     */
    public String getDisplayName() {
        if (LangUtils.hasValue(getNickname())) {
            return getNickname();
        }
        final String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return LangUtils.hasValue(name) ? name : username;
    }

    @Override
    public boolean isLockedSecurityKey() {
        return isPropertyTrue(Keys.LOCKED_SECURITY_KEY);
    }

    /**
     * @return true if the authority blocked this user
     */
    public boolean isBlocked() {
        return isPropertyTrue(Keys.BLOCKED);
    }

    public boolean isSsoAuthEnabled() {
        return isPropertyTrue(Keys.SSO_AUTH_ENABLED);
    }

    /**
     * @return null when the authority did not say
     */
    public Boolean isAutoOfferSelf() {
        return getBoolean(Keys.AUTO_OFFER_SELF);
    }

    /**
     * @return null when the authority did not say
     */
    public Boolean isAllowLocalFolders() {
        return getBoolean(Keys.ALLOW_LOCAL_FOLDERS);
    }

    public boolean isTwitterEnabled() {
        return LangUtils.hasValue(getTwitterScreenName());
    }

    public String getTwitterScreenName() {
        return getProperty(Keys.TWITTER_SCREEN_NAME);
    }

    public boolean isUsernameFromAuthorityLocationConfig() {
        return usernameFromAuthorityLocationConfig;
    }

    public void setUsernameFromAuthorityLocationConfig(boolean usernameFromAuthorityLocationConfig) {
        this.usernameFromAuthorityLocationConfig = usernameFromAuthorityLocationConfig;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    private String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * A null value removes the key, because Properties cannot hold nulls.
     */
    private void setProperty(String key, String value) {
        if (value != null) {
            properties.setProperty(key, value);
        } else {
            properties.remove(key);
        }
    }

    private boolean isPropertyTrue(String key) {
        return Boolean.TRUE.toString().equalsIgnoreCase(getProperty(key));
    }

    private Boolean getBoolean(String key) {
        final String value = getProperty(key);
        return LangUtils.hasValue(value) ? Boolean.valueOf(value) : null;
    }

    /**
     * All fields in one line, in a fixed order that fromProperty reads back. Commas in values
     * become spaces and a pipe is written as "{!}", so the line is one token of a TokenMessage.
     */
    public String toProperty() {
        StringBuffer flat = new StringBuffer();
        flat.append(userId);
        writeNext(flat, userUid);
        writeNext(flat, firstName);
        writeNext(flat, lastName);
        writeNext(flat, username);
        writeNext(flat, email);
        writeNext(flat, orgName);
        writeNext(flat, String.valueOf(orgId));
        writeNext(flat, String.valueOf(parentOrgId));
        writeNext(flat, friendshipStatus);
        writeNext(flat, String.valueOf(offered));
        writeNext(flat, String.valueOf(offeredBytes));
        writeNext(flat, String.valueOf(usernameFromAuthorityLocationConfig));
        writeNext(flat, AppUtil.toString(properties));
        return flat.toString();
    }

    /**
     * @return the user written by toProperty, or null for an empty line
     */
    public static User fromProperty(String property) {
        if (!LangUtils.hasValue(property)) {
            return null;
        }
        final String[] values = property.trim().split(PROPERTY_SEP, -1);
        final User u = new User();
        int next = 0;
        u.userId = Integer.parseInt(values[next++].trim());
        u.userUid = readNext(values, next++);
        u.firstName = readNext(values, next++);
        u.lastName = readNext(values, next++);
        u.username = readNext(values, next++);
        u.email = readNext(values, next++);
        u.orgName = readNext(values, next++);
        u.orgId = Integer.parseInt(readNext(values, next++));
        u.parentOrgId = Integer.parseInt(readNext(values, next++));
        u.friendshipStatus = readNext(values, next++);
        u.offered = Boolean.parseBoolean(readNext(values, next++));
        u.offeredBytes = Long.parseLong(readNext(values, next++));
        u.usernameFromAuthorityLocationConfig = Boolean.parseBoolean(readNext(values, next++));
        final String props = readNext(values, next++);
        if (LangUtils.hasValue(props)) {
            u.properties = AppUtil.fromString(props);
        }
        return u;
    }

    private static void writeNext(StringBuffer flat, String value) {
        flat.append(PROPERTY_SEP);
        if (value == null) {
            flat.append(NULL);
        } else {
            flat.append(value.replaceAll(PROPERTY_SEP, " ").replaceAll("\\|", "\\{\\!\\}"));
        }
    }

    private static String readNext(String[] values, int next) {
        final String v = values[next].replaceAll("\\{\\!\\}", "\\|");
        return NULL.equals(v) ? null : v;
    }

    @Override
    public Object clone() {
        try {
            User clone = (User) super.clone();
            clone.properties = new Properties();
            clone.properties.putAll(properties);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }

    @Override
    public CoreStructure.User toProtobuf() {
        CoreStructure.User.Builder builder = CoreStructure.User.newBuilder();
        builder.setUserId(userId);
        if (userUid != null) {
            builder.setUserUid(userUid);
        }
        if (firstName != null) {
            builder.setFirstName(firstName);
        }
        if (lastName != null) {
            builder.setLastName(lastName);
        }
        if (username != null) {
            builder.setUsername(username);
        }
        if (email != null) {
            builder.setEmail(email);
        }
        if (orgName != null) {
            builder.setOrgName(orgName);
        }
        builder.setOrgId(orgId);
        builder.setParentOrgId(parentOrgId);
        if (friendshipStatus != null) {
            builder.setFriendshipStatus(friendshipStatus);
        }
        builder.setOffered(offered);
        builder.setOfferedBytes(offeredBytes);
        for (Object key : Collections.list(properties.propertyNames())) {
            CoreStructure.KeyValuePair.Builder kvPair = CoreStructure.KeyValuePair.newBuilder();
            kvPair.setKey(key.toString()).setValue(ByteString.copyFromUtf8(properties.getProperty((String) key)));
            builder.addProperties(kvPair);
        }
        return builder.build();
    }

    /**
     * Fields absent from the message keep their current values; properties are replaced when the
     * message has any.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (!(message instanceof CoreStructure.User)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        CoreStructure.User msg = (CoreStructure.User) message;
        if (msg.hasUserId()) {
            userId = msg.getUserId();
        }
        if (msg.hasUserUid()) {
            userUid = msg.getUserUid();
        }
        if (msg.hasFirstName()) {
            firstName = msg.getFirstName();
        }
        if (msg.hasLastName()) {
            lastName = msg.getLastName();
        }
        if (msg.hasUsername()) {
            username = msg.getUsername();
        }
        if (msg.hasEmail()) {
            email = msg.getEmail();
        }
        if (msg.hasOrgName()) {
            orgName = msg.getOrgName();
        }
        if (msg.hasOrgId()) {
            orgId = msg.getOrgId();
        }
        if (msg.hasParentOrgId()) {
            parentOrgId = msg.getParentOrgId();
        }
        if (msg.hasFriendshipStatus()) {
            friendshipStatus = msg.getFriendshipStatus();
        }
        if (msg.hasOffered()) {
            offered = msg.getOffered();
        }
        if (msg.hasOfferedBytes()) {
            offeredBytes = msg.getOfferedBytes();
        }
        if (msg.getPropertiesCount() > 0) {
            properties = new Properties();
            for (CoreStructure.KeyValuePair kvPair : msg.getPropertiesList()) {
                properties.setProperty(kvPair.getKey(), kvPair.getValue().toStringUtf8());
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[");
        buffer.append("userId=").append(userId);
        buffer.append(", username=").append(username);
        buffer.append(", name=").append(getDisplayName());
        buffer.append(", orgName=").append(orgName);
        buffer.append(", friendshipStatus=").append(friendshipStatus);
        buffer.append(", offered=").append(offered);
        buffer.append(", offeredBytes=").append(offeredBytes);
        buffer.append(", properties=").append(properties);
        buffer.append("]");
        return buffer.toString();
    }
}
