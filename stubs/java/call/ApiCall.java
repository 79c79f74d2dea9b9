// Stand-in for Play services' TaskApiCall and its builder: a remote call with its method key.
package call;

import app.calls.ClientCall;

public final class ApiCall {
    public final ClientCall operation;
    public final int methodKey;

    ApiCall(ClientCall operation, int methodKey) {
        this.operation = operation;
        this.methodKey = methodKey;
    }

    public static final class Builder<A, R> {
        public ClientCall operation;
        public int methodKey;

        public ApiCall build() {
            return new ApiCall(operation, methodKey);
        }
    }
}
