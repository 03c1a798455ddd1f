package com.ixlatra.service.ui.message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The network interfaces of the service's machine.
 */
public class NetworkInterfacesResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 2709637853356497312L;

    private List<Interface> interfaces = new ArrayList<Interface>();

    public List<Interface> getInterfaces() {
        return interfaces;
    }

    public void addInterface(Interface value) {
        interfaces.add(value);
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.interfaces = ((NetworkInterfacesResponseMessage) o).interfaces;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * One interface: its name, display name and its addresses as one text.
     */
    public static class Interface implements Serializable {

        private static final long serialVersionUID = 5946337150497452279L;

        private final String name;
        private final String displayName;
        private final String addresses;

        public Interface(String name, String displayName, String addresses) {
            this.name = name;
            this.displayName = displayName;
            this.addresses = addresses;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAddresses() {
            return addresses;
        }
    }
}
