/*
 * Holds fixed label strings: titles of three mobile operators' service terms in simplified
 * Chinese, traditional Chinese and English, with the operators in the same order in each array,
 * plus one term keyword and one confirmation prompt per language, in that language order.
 */
package com.mivaria.operate;

public class TermsText {
    public static final String[] operatorTermTitles = new String[]{"中国移动认证服务条款","中国电信天翼账号服务条款","中国联通认证服务协议"};
    public static final String[] operatorTermTitlesAlt = new String[]{"中國移動認證服務條款","中國電信天翼賬號服務條款","中國聯通認證服務協議"};
    public static final String[] operatorTermTitlesEn = new String[]{"China Mobile Authentication Service Term","China Telecom Esurfing Account Service Terms","China Unicom Certification Service Agreement"};
    public static final String[] termKeywords = new String[]{"服务条款","服務條款","Service Term"};
    public static final String[] termConfirmPrompts = new String[]{"是否已经阅读并同意以下服务条款?\n","是否已經閱讀並同意以下服務條款？\n","Service Have you read and agreed to the following terms of service?\n"};
}
