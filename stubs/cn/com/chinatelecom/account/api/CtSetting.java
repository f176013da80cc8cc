/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    public final int connTimeout;
    public final int readTimeout;
    public final int totalTimeout;

    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
        this.connTimeout = connTimeout;
        this.readTimeout = readTimeout;
        this.totalTimeout = totalTimeout;
    }
}
