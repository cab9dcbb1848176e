/*
 * Plain holder for one subscriber of the push server. Its setters are protected, so only classes
 * in com.seltera.push or its subclasses fill it in, and outside code can read back only the
 * subscriber id.
 */
package com.seltera.push;

/**
 * Subscriber registered on the push server
 */
public class Subscriber {
    private long created;
    private long updated;
    private String protocol;
    private String registrationId;
    private String language;
    private String subscriberId;

    protected void setCreated(long created) {
        this.created = created;
    }

    protected void setUpdated(long updated) {
        this.updated = updated;
    }

    protected void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    protected void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    protected void setLanguage(String language) {
        this.language = language;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    protected void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
}
