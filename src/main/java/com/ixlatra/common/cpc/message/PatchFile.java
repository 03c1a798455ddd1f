/*
 * Holds one patch description (version, URL, MD5 bytes, size and a messaging flag) and converts it
 * to and from the HandshakeStructure.PatchFile protobuf. Instances come from the public
 * constructor or from fromProtobuf, which fills a package-private empty instance, and the static
 * fromProtobuf does this for a whole list. toProtobuf writes the same five fields back, and
 * toString shows only the version as formatted by CPVersionUtil.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPVersionUtil;
import com.ixlatra.common.PatchType;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.connect.HandshakeStructure;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.List;

/**
 * A holder for patch config.
 */
public class PatchFile implements Serializable, IProtobufSerializable {
     //<editor-fold desc="Private Data Members">
    private static final long serialVersionUID = 3740304822476639967L;

    private long version;
    private String url;
    private byte[] md5;
    private long size;
    private boolean useMessaging;
    private PatchType patchType;
    //</editor-fold>

    PatchFile() {
    }

    public PatchFile(long version, String url, byte[] md5, long size, boolean useMessaging) {
        this.version = version;
        this.url = url;
        this.md5 = md5;
        this.size = size;
        this.useMessaging = useMessaging;
    }

    public long getVersion() {
        return version;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getMd5Bytes() {
        return md5;
    }

    public boolean isUseMessaging() {
        return useMessaging;
    }

    public PatchType getPatchType() {
        return patchType;
    }

    @Override
    public String toString() {
        return CPVersionUtil.asString(version);
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects null or any other message type with ProtoException; fields absent from the
        // message keep their current values, so on a fresh instance a message with only version
        // set leaves url and md5 null, size 0 and useMessaging false.
        if (message != null && message instanceof HandshakeStructure.PatchFile) {
            HandshakeStructure.PatchFile patchFileMessage = (HandshakeStructure.PatchFile) message;
            if (patchFileMessage.hasVersion()) {
                this.version = patchFileMessage.getVersion();
            }
            if (patchFileMessage.hasUrl()) {
                this.url = patchFileMessage.getUrl();
            }
            if (patchFileMessage.hasMd5()) {
                // toByteArray gives this object its own array, independent of the protobuf
                // ByteString.
                this.md5 = patchFileMessage.getMd5().toByteArray();
            }
            if (patchFileMessage.hasSize()) {
                this.size = patchFileMessage.getSize();
            }
            if (patchFileMessage.hasUseMessaging()) {
                this.useMessaging = patchFileMessage.getUseMessaging();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }
    }

    /**
     * Converts each entry in order into a new PatchFile and returns an immutable list; the first
     * invalid entry throws ProtoException and nothing is returned, and an empty input gives an
     * empty list.
     */
    public static List<PatchFile> fromProtobuf(List<HandshakeStructure.PatchFile> patches) throws ProtoException {
        ImmutableList.Builder<PatchFile> patchListBuilder = ImmutableList.builder();
        for (HandshakeStructure.PatchFile patch : patches) {
            PatchFile javaPatch = new PatchFile();
            javaPatch.fromProtobuf(patch);
            patchListBuilder.add(javaPatch);
        }

        return patchListBuilder.build();
    }

    @Override
    public Message toProtobuf() {
        HandshakeStructure.PatchFile.Builder builder = HandshakeStructure.PatchFile.newBuilder();
        // Version, size and useMessaging are always written, while url and md5 are set only when
        // non-null, since protobuf setters reject null.
        builder.setVersion(version);
        if (url != null) {
            builder.setUrl(url);
        }
        if (md5 != null) {
            builder.setMd5(ByteString.copyFrom(md5));
        }
        builder.setSize(size);
        builder.setUseMessaging(useMessaging);

        // The assert runs only when assertions are enabled.
        assert (builder.isInitialized());
        return builder.build();
    }
}
