/*
 * Observer that calls Tools.closeDialog on completion, on error and on every item, and does
 * nothing else with the error or the value.
 */
package com.bramelin.okhttp.retrofit;

import com.bramelin.mobile.utils.Tools;

import rx.Observer;

public class SimpleObserver<T> implements Observer<T> {
    @Override
    public void onCompleted() {
        Tools.closeDialog();
    }

    @Override
    public void onError(Throwable e) {
        Tools.closeDialog();
    }

    @Override
    public void onNext(T t) {
        Tools.closeDialog();

    }
}
