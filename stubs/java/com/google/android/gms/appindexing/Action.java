// Stand-in for Google Play services app indexing (not served): nothing is indexed.
package com.google.android.gms.appindexing;

/**
 * Builder fills one Action; build returns that same instance, so later setters alter it.
 */
public class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private String type;
    private Thing object;
    private String actionStatus;

    public static class Builder {

        private final Action action = new Action();

        public Builder(String type) {
            action.type = type;
        }

        public Builder setObject(Thing object) {
            action.object = object;
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            action.actionStatus = actionStatus;
            return this;
        }

        public Action build() {
            return action;
        }
    }
}
