// Stand-in for the operator account SDK's privacy agreement config: only used as a parameter type.
package cn.com.chinatelecom.account.sdk;

public class PrivacyAgreementConfig {
}
