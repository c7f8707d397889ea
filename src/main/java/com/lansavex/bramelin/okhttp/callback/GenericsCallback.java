/*
 * Reads the body as text and converts it to the type argument T through the supplied serializer.
 * When T is String, the raw text is returned unchanged.
 */
package com.lansavex.bramelin.okhttp.callback;

import com.lansavex.bramelin.mobile.MeA;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

public abstract class GenericsCallback<T> extends Callback<T>
{
    IGenericsSerializator mGenericsSerializator;

    public GenericsCallback( IGenericsSerializator serializator)
    {
        mGenericsSerializator = serializator;
    }

    @Override
    public T parseNetworkResponse(Response response, int id) throws IOException
    {
        String string = response.body().string();
        Object o = string;
        MeA.e("parseNetworkResponse Json-response---" + response);
        // T is read from the generic superclass, so this only works in a subclass that fixes it,
        // such as an anonymous new GenericsCallback<User>(s){…}.
        Type genType = getClass().getGenericSuperclass();
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        Class<T> clazz = (Class<T>) params[0];

        if(clazz!=String.class)
        {
            T bean = mGenericsSerializator.transform(string, clazz);
            MeA.i("parse bean data" + bean);
            o = bean;
        }
        return (T) o;
    }
}
