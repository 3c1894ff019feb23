// Stand-in for the operator account SDK's session state: only used as a lock.
package cn.com.chinatelecom.account.sdk.internal;

public class SessionState {
}
