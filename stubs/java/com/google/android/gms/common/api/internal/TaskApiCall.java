// Stand-in for Play services' TaskApiCall and its builder: a remote call with its method key.
package com.google.android.gms.common.api.internal;

public final class TaskApiCall {
    public final RemoteCall operation;
    public final int methodKey;

    TaskApiCall(RemoteCall operation, int methodKey) {
        this.operation = operation;
        this.methodKey = methodKey;
    }

    public static final class Builder<A, R> {
        public RemoteCall operation;
        public int methodKey;

        public TaskApiCall build() {
            return new TaskApiCall(operation, methodKey);
        }
    }
}
