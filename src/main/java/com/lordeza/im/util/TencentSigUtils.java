package com.lordeza.im.util;

import com.tencentyun.TLSSigAPIv2;
import com.tls.tls_sigature.tls_sigature;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Tencent IM user signatures (UserSig).
 * <ul>
 * <li>genNewTLSSignatureEx: current HMAC-SHA256 scheme (tls-sig-api-v2) keyed with the application's
 * SDK key (im_application.app_sdk_key).</li>
 * <li>genTLSSignatureEx: older ECDSA scheme (tls-sig-api 1.2). It needs the application's ECDSA private
 * key in PEM form, which is not in the database; it is read from the setting
 * {@code tencent.sig.private-key.<SDKAppID>}.</li>
 * </ul>
 * Both signatures are valid for 175 days, matching the 175-day close date stored with a new sig.
 */
@Component
public class TencentSigUtils {

    /** Setting prefix of the per-application ECDSA private keys (PEM text) of the v1 scheme. */
    public static final String PRIVATE_KEY_PROPERTY_PREFIX = "tencent.sig.private-key.";

    /** 175 days in seconds. */
    private static final long EXPIRE_SECONDS = 175L * 24 * 60 * 60;

    private static Environment environment;

    @Autowired
    public void setEnvironment(Environment environment) {
        TencentSigUtils.environment = environment;
    }

    /**
     * 使用应用的 SDK key 生成用户签名
     */
    public static String genNewTLSSignatureEx(String sdkAppId, String sdkAppKey, String identifier) throws IOException {
        TLSSigAPIv2 api = new TLSSigAPIv2(parseSdkAppId(sdkAppId), sdkAppKey);
        return api.genUserSig(identifier, EXPIRE_SECONDS);
    }

    /**
     * 使用应用的 ECDSA 私钥生成用户签名
     */
    public static tls_sigature.GenTLSSignatureResult genTLSSignatureEx(String appSdkId, String identifier) throws IOException {
        long sdkAppId = parseSdkAppId(appSdkId);
        String privateKey = environment == null ? null : environment.getProperty(PRIVATE_KEY_PROPERTY_PREFIX + appSdkId);
        if (StringUtils.isBlank(privateKey)) {
            throw new IOException("no private key configured (" + PRIVATE_KEY_PROPERTY_PREFIX + appSdkId + ")");
        }
        tls_sigature.GenTLSSignatureResult result = tls_sigature.GenTLSSignatureEx(sdkAppId, identifier, privateKey, EXPIRE_SECONDS);
        if (StringUtils.isEmpty(result.urlSig)) {
            throw new IOException("generate sig failed: " + result.errMessage);
        }
        return result;
    }

    private static long parseSdkAppId(String sdkAppId) throws IOException {
        try {
            return Long.parseLong(sdkAppId);
        } catch (NumberFormatException e) {
            throw new IOException("invalid SDKAppID: " + sdkAppId, e);
        }
    }
}
