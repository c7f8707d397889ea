package com.mf.mpos.lefu;

/**
 * Stand-in for the MF reader SDK (not available here): callback of MfMposApi.MfstartPBOC (card data).
 */
public interface EMVProcessListener {
    void onEMVProcessSucc(MPosEMVProcessResult result);

    void onError(int errorCode, String errorMsg);
}
