// Stand-in for Firebase's message: it holds what the messaging host hands it, a data message,
// which has no notification.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    /**
     * Fixed null here, as are the collapse key, message id and type; Firebase's RemoteMessage
     * reads these from the received message.
     */
    public String getTo() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCollapseKey() {
        return null;
    }

    public String getMessageId() {
        return null;
    }

    public String getMessageType() {
        return null;
    }

    /**
     * Always 0 here, as is the TTL; Firebase reports the message's own values.
     */
    public long getSentTime() {
        return 0;
    }

    public int getTtl() {
        return 0;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        public String getTitle() {
            return null;
        }

        public String getBody() {
            return null;
        }

        public String getClickAction() {
            return null;
        }

        public String getTitleLocalizationKey() {
            return null;
        }

        public String getBodyLocalizationKey() {
            return null;
        }

        public String getColor() {
            return null;
        }

        public String getIcon() {
            return null;
        }

        public String getTag() {
            return null;
        }

        public String getSound() {
            return null;
        }
    }
}
