/*
 * What a request asks for: the local file at path.
 */
package unnamed;

public final class RequestInfo {
    public final String path;

    public RequestInfo(String path) {
        this.path = path;
    }
}
