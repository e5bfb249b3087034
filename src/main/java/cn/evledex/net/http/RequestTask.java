/*
 * A unit of request work that a caller runs by calling execute.
 */
package cn.evledex.net.http;

public interface RequestTask {
    void execute();
}
