package com.lansavex.bramelin.mobile.nfc;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

public class HandshakeDeck implements HandByDataListerner {
    private static Activity activity;
    private Map<String, Object> mMap;
    private Method method;
    public static HandshakeDeck instace;
    private static NfcManager nfc;

    private HandshakeDeck(Activity context) {
        HandshakeDeck.activity = context;

    }

    private void hookIt() {
        try {
            String dataValue = "msgResult";
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&dataValue:" + dataValue);
            Method[] zFields = activity.getClass().getDeclaredMethods();
            for (int i = 0; i < zFields.length; i++) {
                System.out.println(zFields[i].getName() + "<>");
                if (dataValue.equals(zFields[i].getName())) {
                    method = zFields[i];
                    SparseArray<String> array = new SparseArray<>();
                    array.append(0, "12");
                }
            }
            System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&ac:" + activity.getClass().getSimpleName());
            //拦截
            nfc = new NfcManager(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void rEchBoUnder(Activity context) {
        activity = context;
        if (instace == null) {
            synchronized (HandshakeDeck.class) {
                if (instace == null) {
                    instace = new HandshakeDeck(context);
                }
            }
        }
        instace.hookIt();
    }

    public static void showService() {
        nfc.onResume();
    }

    public static void pauseOrStopService() {
        try {
            nfc.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void rEchache(Intent intent) {
        try {
            GlobelData.mComing="00A404000E325041592E5359532E4444463031";
            nfc.procBankNFCIntent(intent, instace);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReciveDataOffline(byte[] id) {

    }

    @Override
    public void onError(String id) {

    }

    @Override
    public void responseFromCMD(String str) {
        try {
            System.out.println("传递回来值得了");
            SparseArray<String> array = new SparseArray<>();
            array.append(0, str);
            method.invoke(activity, array, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReciveBankDataOffline(BankCard.BankCardInfo bankCard) {

    }
}
