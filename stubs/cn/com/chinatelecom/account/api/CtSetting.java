/*
 * Stand-in for China Telecom's one-key sign-in SDK (outside code that no registry serves), with only
 * the members the SDK calls. It is a sign-in service stand-in: see CtAuth for what it answers.
 */
package cn.com.chinatelecom.account.api;

public class CtSetting {
    /** The stand-in answers at once, so it keeps no timeouts. */
    public CtSetting(int connTimeout, int readTimeout, int totalTimeout) {
    }
}
